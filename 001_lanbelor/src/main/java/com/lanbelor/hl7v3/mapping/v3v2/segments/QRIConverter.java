package com.lanbelor.hl7v3.mapping.v3v2.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.ws.common.ANY;
import com.lanbelor.hl7v3.ws.common.INT;
import com.lanbelor.hl7v3.ws.common.PQ;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Subject;
import com.lanbelor.hl7v3.ws.common.REAL;

/**
 * Fills the QRI segment (query response instance) of a PDQ response group.
 */
public class QRIConverter {

	/**
	 * QRI-1 (candidate confidence) gets the value of the patient's first query match observation.
	 */
	public static void convertQRI(Segment qri, PRPAMT201310UV02Patient patient) throws HL7Exception {
		if(patient == null)
			return;
		for(PRPAMT201310UV02Subject subject: patient.getSubjectOf1()) {
			if(subject.getQueryMatchObservation() != null && subject.getQueryMatchObservation().getValue() != null) {
				ANY value = subject.getQueryMatchObservation().getValue();
				String confidence = null;
				if(value instanceof INT)
					confidence = ((INT) value).getValue();
				else if(value instanceof REAL)
					confidence = ((REAL) value).getValue();
				else if(value instanceof PQ)
					confidence = ((PQ) value).getValue();
				Terser.set(qri, 1, 0, 1, 1, confidence);
				return;
			}
		}
	}
}
