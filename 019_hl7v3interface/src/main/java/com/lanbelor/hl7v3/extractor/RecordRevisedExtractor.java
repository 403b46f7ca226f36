package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02MFMIMT700701UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;

/**
 * Reads the patient of a PRPA_IN201302UV02 message: controlActProcess/subject/registrationEvent/subject1/patient.
 */
public class RecordRevisedExtractor {

	/**
	 * @return the patient of the first subject, or null when the message or any step of the path is missing
	 */
	public static PRPAMT201302UV02Patient extractPatient(PRPAIN201302UV02 msg) {
		if(msg == null || msg.getControlActProcess() == null || msg.getControlActProcess().getSubject().isEmpty())
			return null;
		PRPAIN201302UV02MFMIMT700701UV01Subject1 subject = msg.getControlActProcess().getSubject().get(0);
		if(subject == null || subject.getRegistrationEvent() == null || subject.getRegistrationEvent().getSubject1() == null)
			return null;
		return subject.getRegistrationEvent().getSubject1().getPatient();
	}
}
