/*
 * Stand-in for the maker's FHIR client library (outside code, not part of this project): registers its
 * configuration class; init() only forces the class to load.
 */
package com.lanbelor.fhir.client;

import com.lanbelor.codesystem.define.COBClassModel;

public class COBClassModelFhirClient {

	static {
		COBClassModel.instance().addClassDef("FhirClient", FhirClient.class, "remote FHIR server (attribute url)");
	}

	private COBClassModelFhirClient() {
	}

	public static void init() {
	}
}
