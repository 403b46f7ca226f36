/*
 * Stand-in for the maker's FHIR creator library (outside code, not part of this project): builds an R4
 * Reference to a resource.
 */
package com.lanbelor.fhir.creator.r4.datatype;

import org.hl7.fhir.r4.model.Reference;
import org.hl7.fhir.r4.model.Resource;

public class ReferenceCreator {

	private ReferenceCreator() {
	}

	/**
	 * "Type/id" when the resource has an id; the resource itself is kept on the reference either way.
	 */
	public static Reference createReference(Resource resource) {
		Reference reference = new Reference();
		reference.setResource(resource);
		if (resource.getIdElement().hasIdPart()) {
			reference.setReference(resource.fhirType() + "/" + resource.getIdElement().getIdPart());
		}
		return reference;
	}
}
