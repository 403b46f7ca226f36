/*
 * Stand-in for the maker's FHIR client library (outside code, not part of this project): the read
 * interaction, handed on to HAPI's generic client.
 */
package com.lanbelor.fhir.client.interaction;

import ca.uhn.fhir.rest.client.api.IGenericClient;

import org.hl7.fhir.instance.model.api.IBaseResource;

public class FhirReadInteraction {

	private FhirReadInteraction() {
	}

	public static IBaseResource readById(IGenericClient client, Class<? extends IBaseResource> type, String id) {
		return client.read().resource(type).withId(id).execute();
	}
}
