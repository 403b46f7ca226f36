package com.lanbelor.hl7v3.messages.patient.creators;

import com.lanbelor.hl7v3.util.JaxbTree;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02PatientId;

/**
 * Builds the patient of a PIX feed revise (PRPA_MT201302UV02).
 */
public class RecordRevisedPatientCreator extends AbstractPatientCreator<PRPAMT201302UV02Patient> {

	public RecordRevisedPatientCreator() {
		super(PRPAMT201302UV02Patient.class);
	}

	/**
	 * Adds the id as the schema's PRPAMT201302UV02PatientId (getId() is a List<II>; a plain II would go out with xsi:type II).
	 */
	@Override
	public void addPatientId(II id) {
		PRPAMT201302UV02PatientId patientId = null;
		if (id != null) {
			patientId = JaxbTree.create(PRPAMT201302UV02PatientId.class);
			JaxbTree.copyFields(id, patientId);
		}
		super.addPatientId(patientId);
	}
}
