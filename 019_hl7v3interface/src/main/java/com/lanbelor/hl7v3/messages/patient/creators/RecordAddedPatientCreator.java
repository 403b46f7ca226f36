package com.lanbelor.hl7v3.messages.patient.creators;

import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;

/**
 * Builds the patient of a PIX feed add (PRPA_MT201301UV02).
 */
public class RecordAddedPatientCreator extends AbstractPatientCreator<PRPAMT201301UV02Patient> {

	public RecordAddedPatientCreator() {
		super(PRPAMT201301UV02Patient.class);
	}
}
