package com.lanbelor.hl7v3.interfaces.configuration.mapping;

import java.util.List;

import com.lanbelor.hl7v3.interfaces.configuration.IdentityDomain;

/**
 * Settings of the HL7 v3 <-> FHIR mappers.
 */
public interface HL7FhirMapperConfiguration {

	/**
	 * @return the domains whose patient ids are taken over
	 */
	List<IdentityDomain> getSourceDomains();

	/**
	 * @return true when a patient without a resource id is not mapped
	 */
	default boolean isResourceIdRequired() {
		return false;
	}

	/**
	 * @return true when a FHIR merge becomes an HL7 v3 merge (PRPA_IN201304UV02)
	 */
	default boolean useV3Merge() {
		return false;
	}
}
