/*
 * Tests two extractors on hand-built messages: the record-added extractor and the find-candidates
 * response extractor. A null message, or any missing step on the path to the patient, must give
 * null or a count of 0. Indexing counts every subject entry, including entries that hold no
 * patient.
 */
package com.lanbelor.hl7v3.extractor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02MFMIMT700701UV01ControlActProcess;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01ControlActProcess;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01RegistrationEvent;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01Subject2;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;

import org.junit.jupiter.api.Test;

public class ExtractorTest {

	@Test
	public void missingStepsGiveNullOrZero() {
		// Each later step adds one more level of the path, and the result stays null because no
		// subject is ever added.
		assertNull(RecordAddedExtractor.extractPatient(null));
		PRPAIN201301UV02 feed = new PRPAIN201301UV02();
		assertNull(RecordAddedExtractor.extractPatient(feed));
		feed.setControlActProcess(new PRPAIN201301UV02MFMIMT700701UV01ControlActProcess());
		assertNull(RecordAddedExtractor.extractPatient(feed));
		// A response without a control act process counts as zero patients; the call does not
		// fail.
		assertEquals(0, FindCandidatesResponseExtractor.countPatient(null));
		assertEquals(0, FindCandidatesResponseExtractor.countPatient(new PRPAIN201306UV02()));
	}

	@Test
	public void findCandidatesResponsePatientsByIndex() {
		// Only the second of the two subjects gets the full chain of registration event, subject1
		// and patient.
		PRPAIN201306UV02 rsp = new PRPAIN201306UV02();
		rsp.setControlActProcess(new PRPAIN201306UV02MFMIMT700711UV01ControlActProcess());
		PRPAMT201310UV02Patient patient = new PRPAMT201310UV02Patient();
		PRPAIN201306UV02MFMIMT700711UV01Subject1 subject = new PRPAIN201306UV02MFMIMT700711UV01Subject1();
		subject.setRegistrationEvent(new PRPAIN201306UV02MFMIMT700711UV01RegistrationEvent());
		subject.getRegistrationEvent().setSubject1(new PRPAIN201306UV02MFMIMT700711UV01Subject2());
		subject.getRegistrationEvent().getSubject1().setPatient(patient);
		// The empty subject is added first, so index 0 points at a subject with no registration
		// event.
		rsp.getControlActProcess().getSubject().add(new PRPAIN201306UV02MFMIMT700711UV01Subject1());
		rsp.getControlActProcess().getSubject().add(subject);
		// The count is 2 because subject entries are counted, not the patients actually present.
		assertEquals(2, FindCandidatesResponseExtractor.countPatient(rsp));
		assertNull(FindCandidatesResponseExtractor.extractPatient(rsp, 0));
		// assertSame shows that the extractor returns the patient object stored in the message,
		// not a copy.
		assertSame(patient, FindCandidatesResponseExtractor.extractPatient(rsp, 1));
		// Index 2 is one past the end and gives null instead of an exception.
		assertNull(FindCandidatesResponseExtractor.extractPatient(rsp, 2));
	}
}
