/*
 * Builds a PIX feed nullify message. It uses RecordRevisedPatientCreator, so its patient follows
 * the PRPAMT201302UV02 model shared with the revise message.
 */
package com.lanbelor.hl7v3.messages.creators;

import com.lanbelor.hl7v3.messages.patient.creators.RecordRevisedPatientCreator;
import com.lanbelor.hl7v3.ws.common.PRPAIN201303UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;

/**
 * Builds a PIX feed nullify (PRPA_IN201303UV02).
 */
public class RecordNullifiedCreator extends PatientFeedMessageCreator<PRPAIN201303UV02, PRPAMT201302UV02Patient> {

	public RecordNullifiedCreator() {
		super(PRPAIN201303UV02.class, "PRPA_IN201303UV02", "PRPA_TE201303UV02", new RecordRevisedPatientCreator());
	}
}
