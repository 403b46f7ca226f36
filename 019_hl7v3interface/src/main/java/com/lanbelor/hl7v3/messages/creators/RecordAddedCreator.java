/*
 * Builds a PIX feed add message by pairing PRPA_IN201301UV02 and its trigger event with a
 * RecordAddedPatientCreator, whose patient all inherited patient methods fill.
 */
package com.lanbelor.hl7v3.messages.creators;

import com.lanbelor.hl7v3.messages.patient.creators.RecordAddedPatientCreator;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;

/**
 * Builds a PIX feed add (PRPA_IN201301UV02).
 */
public class RecordAddedCreator extends PatientFeedMessageCreator<PRPAIN201301UV02, PRPAMT201301UV02Patient> {

	public RecordAddedCreator() {
		super(PRPAIN201301UV02.class, "PRPA_IN201301UV02", "PRPA_TE201301UV02", new RecordAddedPatientCreator());
	}
}
