package com.lanbelor.hl7v3.mapping.v2v3.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.ws.common.CE;

/**
 * Reads the fields of an EVN segment.
 */
public class EVNExtractor {

	/**
	 * @return the recorded date/time (EVN-2)
	 */
	public static String extractRecordedDate(Segment evn) throws HL7Exception {
		return Terser.get(evn, 2, 0, 1, 1);
	}

	/**
	 * @return the event reason code (EVN-4), or null
	 */
	public static CE extractReasonCode(Segment evn) throws HL7Exception {
		return CodeCreator.createCode(Terser.get(evn, 4, 0, 1, 1), CE.class);
	}
}
