/*
 * Stand-in for the maker's FHIR creator library (outside code, not part of this project): builds an R4
 * Identifier.
 */
package com.lanbelor.fhir.creator.r4.datatype;

import org.hl7.fhir.r4.model.Identifier;

public class IdentifierCreator {

	private IdentifierCreator() {
	}

	public static Identifier createIdentifier(String system, String value, Identifier.IdentifierUse use) {
		Identifier identifier = new Identifier().setSystem(system).setValue(value);
		if (use != null) {
			identifier.setUse(use);
		}
		return identifier;
	}
}
