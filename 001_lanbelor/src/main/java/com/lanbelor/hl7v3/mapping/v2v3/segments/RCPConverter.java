package com.lanbelor.hl7v3.mapping.v2v3.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.messages.creators.FindCandidatesCreator;
import com.lanbelor.hl7v3.messages.creators.GetIdentifiersCreator;

/**
 * Maps an RCP segment to the response settings of an HL7 v3 query.
 */
public class RCPConverter {

	/**
	 * The query priority (RCP-1, I or D) becomes the response priority.
	 */
	public static void convertRCP(Segment rcp, GetIdentifiersCreator creator) throws MappingException {
		if (rcp == null || creator == null)
			return;
		try {
			creator.getQueryByParameterCreator().setResponsePriorityCode(Terser.get(rcp, 1, 0, 1, 1));
		}
		catch (HL7Exception e) {
			throw new MappingException(e);
		}
	}

	/**
	 * The quantity limit (RCP-2) becomes the initial quantity.
	 */
	public static void convertRCP(Segment rcp, FindCandidatesCreator creator) throws MappingException {
		if (rcp == null || creator == null)
			return;
		try {
			String quantity = Terser.get(rcp, 2, 0, 1, 1);
			if (quantity != null)
				creator.getQueryByParameterCreator().setInitialQuantity(Integer.valueOf(quantity.trim()));
		}
		catch (HL7Exception | NumberFormatException e) {
			throw new MappingException(e);
		}
	}
}
