package com.lanbelor.hl7v3.messages.patient.creators;

import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;

/**
 * Builds the patient of a PIX feed revise (PRPA_MT201302UV02).
 */
public class RecordRevisedPatientCreator extends AbstractPatientCreator<PRPAMT201302UV02Patient> {

	public RecordRevisedPatientCreator() {
		super(PRPAMT201302UV02Patient.class);
	}
}
