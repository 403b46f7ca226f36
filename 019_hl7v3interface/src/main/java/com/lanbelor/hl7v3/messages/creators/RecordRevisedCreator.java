/*
 * Builds a PIX feed revise message around a RecordRevisedPatientCreator. It adds two revise-only
 * edits, a patient status code and personal relationships, applied directly to the patient
 * returned by getPatient.
 */
package com.lanbelor.hl7v3.messages.creators;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.messages.patient.creators.RecordRevisedPatientCreator;
import com.lanbelor.hl7v3.util.JaxbTree;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02PatientStatusCode;

/**
 * Builds a PIX feed revise (PRPA_IN201302UV02).
 */
public class RecordRevisedCreator extends PatientFeedMessageCreator<PRPAIN201302UV02, PRPAMT201302UV02Patient> {

	public RecordRevisedCreator() {
		super(PRPAIN201302UV02.class, "PRPA_IN201302UV02", "PRPA_TE201302UV02", new RecordRevisedPatientCreator());
	}

	public void setPatientStatusCode(PRPAMT201302UV02PatientStatusCode statusCode) {
		// Goes through the single statusCode setter, so it replaces whatever status the patient
		// had before.
		getPatient().setStatusCode(statusCode);
	}

	/**
	 * Adds a personal relationship of the given kind (e.g. RPLC) to the person with the given id.
	 */
	public void addPersonPersonalRelationshipId(II id, String code) {
		// Each call appends a new personalRelationship under the person, so two calls give two
		// relationships. The code is built by CodeCreator from the code string alone, with no code
		// system passed.
		Object relationship = JaxbTree.add(getPatient().getPatientPerson().getValue(), "personalRelationship");
		JaxbTree.addValue(relationship, "classCode", "PRS");
		JaxbTree.addValue(relationship, "id", id);
		JaxbTree.set(relationship, "code", CodeCreator.createCode(code, CE.class));
	}
}
