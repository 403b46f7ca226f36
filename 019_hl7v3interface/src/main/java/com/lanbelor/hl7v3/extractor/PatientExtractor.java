package com.lanbelor.hl7v3.extractor;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

import com.lanbelor.hl7v3.util.JaxbTree;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.holders.AddressHolder;
import com.lanbelor.hl7v3.ws.holders.EntityNameHolder;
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

	/**
	 * @return the patient person's name at the index (the live object), or null when there is none
	 */
	public static EN extractRawPatientName(Patient patient, int index) {
		Person person = person(patient);
		return person == null || index >= person.getName().size() ? null : person.getName().get(index);
	}

	/**
	 * @return the parts of the patient person's name at the index, or null when there is none
	 */
	public static EntityNameHolder extractPatientName(Patient patient, int index) {
		EN name = extractRawPatientName(patient, index);
		return name == null ? null : new EntityNameHolder(name);
	}

	/**
	 * @return the parts of the patient person's address at the index, or null when there is none
	 */
	public static AddressHolder extractPatientAddress(Patient patient, int index) {
		Person person = person(patient);
		return person == null || index >= person.getAddr().size() ? null : new AddressHolder(person.getAddr().get(index));
	}

	/**
	 * @return the patient person's birth time (HL7 TS value), or null
	 */
	public static String extractHL7BirthTime(Patient patient) {
		Person person = person(patient);
		return person == null || person.getBirthTime() == null ? null : person.getBirthTime().getValue();
	}

	/**
	 * @return the code of the patient person's administrative gender, or null
	 */
	public static String extractAdministrativeGenderCode(Patient patient) {
		Person person = person(patient);
		return person == null || person.getAdministrativeGenderCode() == null ? null : person.getAdministrativeGenderCode().getCode();
	}

	private static Person person(Patient patient) {
		return patient == null || patient.getPatientPerson() == null ? null : patient.getPatientPerson().getValue();
	}
}
