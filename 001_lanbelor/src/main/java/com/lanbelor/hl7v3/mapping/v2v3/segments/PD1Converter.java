package com.lanbelor.hl7v3.mapping.v2v3.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.messages.creators.interfaces.PatientCreator;
import com.lanbelor.hl7v3.ws.common.II;

/**
 * Maps a PD1 segment to an HL7 v3 patient.
 */
public class PD1Converter {

	/**
	 * The patient primary facility (PD1-3, XON: name 1, id 10 or else 3, assigning authority 6)
	 * becomes the provider organization. A missing segment adds nothing.
	 */
	public static void convertPD1(Segment pd1, PatientCreator<?> creator) throws MappingException {
		if (pd1 == null || creator == null)
			return;
		try {
			String name = Terser.get(pd1, 3, 0, 1, 1);
			String id = Terser.get(pd1, 3, 0, 10, 1);
			if (id == null)
				id = Terser.get(pd1, 3, 0, 3, 1);
			String root = Terser.get(pd1, 3, 0, 6, 2);
			if (root == null)
				root = Terser.get(pd1, 3, 0, 6, 1);
			II organizationId = IdentifierCreator.createIdentifier(root, id);
			if (name != null || organizationId != null)
				creator.addProviderOrganization(organizationId, name, null);
		}
		catch (HL7Exception e) {
			throw new MappingException(e);
		}
	}
}
