/*
 * Stand-in for the maker's service framework ("susi"): the patient demographics a PDQ query can
 * filter by; any other resolver key is an identifier domain.
 */
package com.lanbelor.susi.hl7.resolver;

public enum HL7V3PatientDemographicAttribute {
	GIVEN_NAME, FAMILY_NAME, BIRTH_TIME, GENDER;

	/** The attribute of that name, or null. */
	public static HL7V3PatientDemographicAttribute forName(String name) {
		for (HL7V3PatientDemographicAttribute a : values()) {
			if (a.name().equals(name)) {
				return a;
			}
		}
		return null;
	}
}
