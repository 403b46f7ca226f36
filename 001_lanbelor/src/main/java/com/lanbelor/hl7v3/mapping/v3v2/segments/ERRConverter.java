package com.lanbelor.hl7v3.mapping.v3v2.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.mapping.v3v2.datatype.CodeSetter;
import com.lanbelor.hl7v3.ws.interfaces.Acknowledgement;
import com.lanbelor.hl7v3.ws.interfaces.AcknowledgementDetail;

/**
 * Fills the ERR segment from the first detail of an HL7v3 acknowledgement. Without detail, ERR stays empty.
 */
public class ERRConverter {

	/**
	 * ERR-3 the detail code, ERR-4 its type (E, W or I) and ERR-8 its text.
	 */
	public static void convertERR(Segment err, Acknowledgement acknowledgement) throws HL7Exception {
		if(acknowledgement.getAcknowledgementDetail() == null || acknowledgement.getAcknowledgementDetail().isEmpty())
			return;
		AcknowledgementDetail detail = acknowledgement.getAcknowledgementDetail().get(0);
		CodeSetter.setCode(err, 3, 0, detail.getCode());
		if(detail.getTypeCode() != null)
			Terser.set(err, 4, 0, 1, 1, detail.getTypeCode().value());
		if(detail.getText() != null)
			Terser.set(err, 8, 0, 1, 1, detail.getText().getValue());
	}
}
