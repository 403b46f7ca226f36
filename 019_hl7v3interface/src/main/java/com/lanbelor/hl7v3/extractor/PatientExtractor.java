package com.lanbelor.hl7v3.extractor;

import java.util.ArrayList;
import java.util.List;

import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201303UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.hl7v3.ws.interfaces.OtherIDs;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.hl7v3.ws.interfaces.Person;

/**
 * Reads the patient of HL7 v3 messages.
 */
public class PatientExtractor {

	/**
	 * @return the patient of a PIX feed (add, revise, nullify, merge); null for other messages or when
	 *         the message has none
	 */
	public static Patient extractPatient(Message msg) {
		if (msg instanceof PRPAIN201301UV02)
			return RecordAddedExtractor.extractPatient((PRPAIN201301UV02) msg);
		if (msg instanceof PRPAIN201302UV02)
			return RecordRevisedExtractor.extractPatient((PRPAIN201302UV02) msg);
		if (msg instanceof PRPAIN201303UV02)
			return RecordNullifiedExtractor.extractPatient((PRPAIN201303UV02) msg);
		if (msg instanceof PRPAIN201304UV02)
			return DuplicatesResolvedExtractor.extractPatient((PRPAIN201304UV02) msg);
		return null;
	}

	/**
	 * @return the ids of the patient followed by the person's ids in other domains (asOtherIDs), in
	 *         message order; empty for a null patient
	 */
	public static List<II> extractGroupedIDs(Patient patient) {
		List<II> ret = new ArrayList<>();
		if (patient != null) {
			ret.addAll(patient.getId());
			Person person = patient.getPatientPerson() != null ? patient.getPatientPerson().getValue() : null;
			if (person != null) {
				for (OtherIDs otherIDs : person.getAsOtherIDs()) {
					ret.addAll(otherIDs.getId());
				}
			}
		}
		return ret;
	}
}
