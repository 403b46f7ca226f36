package com.lanbelor.hl7v3.filter;

import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.INT;
import com.lanbelor.hl7v3.ws.common.MFMIMT700711UV01QueryAck;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Person;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Narrows a PDQ response (PRPA_IN201306UV02) to what a community may see: patient and other ids keep
 * only the kept and read-only domains; a patient without an id of an authorized domain is dropped; with
 * a selected patient only the patient carrying that id stays. The query ack counts follow, and an OK
 * answer left without patients becomes NF.
 */
public class PDQResponseFilter {

	private final List<String> authorizedDomains;
	private final List<String> readOnlyDomains;
	private final List<String> keepDomains;
	private final II selectedPatient;

	public PDQResponseFilter(List<String> authorizedDomains, List<String> readOnlyDomains, List<String> keepDomains, II selectedPatient) {
		this.authorizedDomains = authorizedDomains;
		this.readOnlyDomains = readOnlyDomains != null ? readOnlyDomains : Collections.emptyList();
		this.keepDomains = keepDomains;
		this.selectedPatient = selectedPatient;
	}

	public PRPAIN201306UV02 filter(PRPAIN201306UV02 rsp) {
		if (rsp.getControlActProcess() == null)
			return rsp;
		Iterator<PRPAIN201306UV02MFMIMT700711UV01Subject1> subjects = rsp.getControlActProcess().getSubject().iterator();
		while (subjects.hasNext()) {
			PRPAIN201306UV02MFMIMT700711UV01Subject1 subject = subjects.next();
			PRPAMT201310UV02Patient patient = subject.getRegistrationEvent() == null || subject.getRegistrationEvent().getSubject1() == null ? null
					: subject.getRegistrationEvent().getSubject1().getPatient();
			if (patient == null || !visible(patient)) {
				subjects.remove();
				continue;
			}
			patient.getId().removeIf(id -> !kept(id));
			PRPAMT201310UV02Person person = patient.getPatientPerson() == null ? null : patient.getPatientPerson().getValue();
			if (person != null) {
				person.getAsOtherIDs().forEach(o -> o.getId().removeIf(id -> !kept(id)));
				person.getAsOtherIDs().removeIf(o -> o.getId().isEmpty());
			}
		}
		MFMIMT700711UV01QueryAck ack = rsp.getControlActProcess().getQueryAck();
		if (ack != null) {
			String count = String.valueOf(rsp.getControlActProcess().getSubject().size());
			ack.setResultTotalQuantity(quantity(count));
			ack.setResultCurrentQuantity(quantity(count));
			ack.setResultRemainingQuantity(quantity("0"));
			if ("0".equals(count) && ack.getQueryResponseCode() != null && "OK".equals(ack.getQueryResponseCode().getCode()))
				ack.getQueryResponseCode().setCode("NF");
		}
		return rsp;
	}

	/** Has an id of an authorized domain (and, with a selected patient, that id). */
	private boolean visible(PRPAMT201310UV02Patient patient) {
		List<II> ids = PatientExtractor.extractGroupedIDs(patient);
		if (selectedPatient != null && ids.stream().noneMatch(id -> Objects.equals(id.getRoot(), selectedPatient.getRoot())
				&& Objects.equals(id.getExtension(), selectedPatient.getExtension())))
			return false;
		return ids.stream().anyMatch(id -> authorizedDomains.contains(id.getRoot()));
	}

	private boolean kept(II id) {
		return keepDomains.contains(id.getRoot()) || readOnlyDomains.contains(id.getRoot());
	}

	private static INT quantity(String value) {
		INT i = new INT();
		i.setValue(value);
		return i;
	}
}
