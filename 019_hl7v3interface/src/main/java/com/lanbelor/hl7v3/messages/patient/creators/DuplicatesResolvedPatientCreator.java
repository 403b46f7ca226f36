package com.lanbelor.hl7v3.messages.patient.creators;

import com.lanbelor.hl7v3.ws.common.PRPAMT201303UV02Patient;

/**
 * Builds the surviving patient of a merge (PRPA_MT201303UV02).
 */
public class DuplicatesResolvedPatientCreator extends AbstractPatientCreator<PRPAMT201303UV02Patient> {

	public DuplicatesResolvedPatientCreator() {
		super(PRPAMT201303UV02Patient.class);
	}
}
