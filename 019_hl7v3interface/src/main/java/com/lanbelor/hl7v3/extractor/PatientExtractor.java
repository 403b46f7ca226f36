package com.lanbelor.hl7v3.extractor;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

import com.lanbelor.hl7v3.util.JaxbTree;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.interfaces.ControlActProcess;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.hl7v3.ws.interfaces.OtherIDs;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.hl7v3.ws.interfaces.Person;

/**
 * Reads the patient of HL7 v3 messages.
 */
public class PatientExtractor {

	/**
	 * @return the patient of the first subject of a feed (PRPA_IN201301/02/03/04UV02) or query answer
	 *         (PRPA_IN201306/10UV02): controlActProcess/subject/registrationEvent/subject1/patient; null
	 *         when the message has none
	 */
	public static Patient extractPatient(Message msg) {
		ControlActProcess controlActProcess = msg == null ? null : msg.getControlActProcess();
		if (controlActProcess == null || !JaxbTree.has(controlActProcess, "subject"))
			return null;
		List<?> subjects = (List<?>) JaxbTree.get(controlActProcess, "subject");
		Object registrationEvent = subjects.isEmpty() ? null : value(subjects.get(0), "registrationEvent");
		Object subject1 = registrationEvent == null ? null : value(registrationEvent, "subject1");
		Object patient = subject1 == null ? null : value(subject1, "patient");
		return patient instanceof Patient ? (Patient) patient : null;
	}

	private static Object value(Object parent, String property) {
		Object ret = JaxbTree.get(parent, property);
		return ret instanceof JAXBElement ? ((JAXBElement<?>) ret).getValue() : ret;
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
