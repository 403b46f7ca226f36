package com.lanbelor.hl7v3.extractor;

import java.util.ArrayList;
import java.util.List;

import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02MFMIMT700711UV01Subject1;

/**
 * Reads the answer of a PIX query (PRPA_IN201310UV02).
 */
public class GetIdentifiersResponseExtractor {

	/**
	 * @return the ids of the patients of all subjects (registrationEvent/subject1/patient/id), in
	 *         message order; empty for a null message or one without subjects
	 */
	public static List<II> extractPatientIDs(PRPAIN201310UV02 msg) {
		List<II> ret = new ArrayList<>();
		if(msg == null || msg.getControlActProcess() == null)
			return ret;
		for(PRPAIN201310UV02MFMIMT700711UV01Subject1 subject : msg.getControlActProcess().getSubject()) {
			if(subject != null && subject.getRegistrationEvent() != null && subject.getRegistrationEvent().getSubject1() != null
					&& subject.getRegistrationEvent().getSubject1().getPatient() != null)
				ret.addAll(subject.getRegistrationEvent().getSubject1().getPatient().getId());
		}
		return ret;
	}
}
