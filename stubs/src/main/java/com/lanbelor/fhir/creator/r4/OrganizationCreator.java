/*
 * Stand-in for the maker's FHIR creator library (outside code, not part of this project): builds an R4
 * Organization.
 */
package com.lanbelor.fhir.creator.r4;

import org.hl7.fhir.r4.model.Address;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.Organization;
import org.hl7.fhir.r4.model.Resource;

public class OrganizationCreator {

	private final Organization organization = new Organization();

	public void setResourceId(String id) {
		organization.setId(id);
	}

	public void addMeta(String profile) {
		organization.getMeta().addProfile(profile);
	}

	public void setName(String name) {
		organization.setName(name);
	}

	public void addAddress(Address address) {
		organization.addAddress(address);
	}

	public void addIdentifier(Identifier identifier) {
		organization.addIdentifier(identifier);
	}

	public Resource getResource() {
		return organization;
	}
}
