/*
 * Stand-in for the maker's FHIR client library (outside code, not part of this project): the search
 * interaction, handed on to HAPI's generic client.
 */
package com.lanbelor.fhir.client.interaction;

import ca.uhn.fhir.rest.api.SortSpec;
import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.gclient.ICriterion;
import ca.uhn.fhir.rest.gclient.IQuery;

import java.util.List;

import org.hl7.fhir.instance.model.api.IBaseBundle;
import org.hl7.fhir.instance.model.api.IBaseResource;

public class FhirSearchInteraction {

	private FhirSearchInteraction() {
	}

	/**
	 * Searches with all criteria joined by AND; count and sort are left out when null.
	 */
	public static <B extends IBaseBundle> B searchForResoures(IGenericClient client, Class<? extends IBaseResource> type,
			List<ICriterion<?>> criteria, Integer count, SortSpec sort, Class<B> bundleType) {
		IQuery<IBaseBundle> query = client.search().forResource(type);
		for (int i = 0; criteria != null && i < criteria.size(); i++) {
			query = i == 0 ? query.where(criteria.get(i)) : query.and(criteria.get(i));
		}
		if (count != null) {
			query = query.count(count);
		}
		if (sort != null) {
			query = query.sort(sort);
		}
		return query.returnBundle(bundleType).execute();
	}
}
