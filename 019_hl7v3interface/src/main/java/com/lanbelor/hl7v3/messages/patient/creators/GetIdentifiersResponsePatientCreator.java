package com.lanbelor.hl7v3.messages.patient.creators;

import com.lanbelor.hl7v3.ws.common.PRPAMT201304UV02Patient;

/**
 * Builds the patient of a PIX query response (PRPA_MT201304UV02).
 */
public class GetIdentifiersResponsePatientCreator extends AbstractPatientCreator<PRPAMT201304UV02Patient> {

	public GetIdentifiersResponsePatientCreator() {
		super(PRPAMT201304UV02Patient.class);
	}
}
