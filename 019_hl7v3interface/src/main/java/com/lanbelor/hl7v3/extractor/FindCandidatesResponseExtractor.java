package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;

/**
 * Reads the patients of a PRPA_IN201306UV02 find candidates response: one per
 * controlActProcess/subject, at subject/registrationEvent/subject1/patient.
 */
public class FindCandidatesResponseExtractor {

	/**
	 * @return the number of subjects of the response, 0 for a null message or one without controlActProcess
	 */
	public static int countPatient(PRPAIN201306UV02 msg) {
		if(msg == null || msg.getControlActProcess() == null)
			return 0;
		return msg.getControlActProcess().getSubject().size();
	}

	/**
	 * @return the patient of the subject at the given index, or null when the index is out of range or any
	 * step of the path is missing
	 */
	public static PRPAMT201310UV02Patient extractPatient(PRPAIN201306UV02 msg, int subjectIndex) {
		if(subjectIndex < 0 || subjectIndex >= countPatient(msg))
			return null;
		PRPAIN201306UV02MFMIMT700711UV01Subject1 subject = msg.getControlActProcess().getSubject().get(subjectIndex);
		if(subject == null || subject.getRegistrationEvent() == null || subject.getRegistrationEvent().getSubject1() == null)
			return null;
		return subject.getRegistrationEvent().getSubject1().getPatient();
	}
}
