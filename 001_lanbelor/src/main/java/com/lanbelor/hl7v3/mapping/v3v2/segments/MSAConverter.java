package com.lanbelor.hl7v3.mapping.v3v2.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.mapping.v3v2.datatype.IdentifierSetter;
import com.lanbelor.hl7v3.ws.interfaces.Acknowledgement;

/**
 * Fills the MSA segment from an HL7v3 acknowledgement.
 */
public class MSAConverter {

	/**
	 * MSA-1 the acknowledgement type code (AA, AE, AR...), MSA-2 the id (extension, else root) of the target
	 * message.
	 */
	public static void convertMSA(Segment msa, Acknowledgement acknowledgement) throws HL7Exception {
		if(acknowledgement.getTypeCode() != null)
			Terser.set(msa, 1, 0, 1, 1, acknowledgement.getTypeCode().getCode());
		if(acknowledgement.getTargetMessage() != null)
			IdentifierSetter.setIdText(msa, 2, acknowledgement.getTargetMessage().getId());
	}
}
