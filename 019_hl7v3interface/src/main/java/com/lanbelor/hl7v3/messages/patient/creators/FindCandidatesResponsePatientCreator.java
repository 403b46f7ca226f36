package com.lanbelor.hl7v3.messages.patient.creators;

import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;

/**
 * Builds a patient of a PDQ query response (PRPA_MT201310UV02).
 */
public class FindCandidatesResponsePatientCreator extends AbstractPatientCreator<PRPAMT201310UV02Patient> {

	public FindCandidatesResponsePatientCreator() {
		super(PRPAMT201310UV02Patient.class);
	}
}
