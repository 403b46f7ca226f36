/*
 * Copies into MRG-1 the identifiers of every prior registered role that the first subject's
 * registration event replaces, appending them in the order of the replacementOf list.
 */
package com.lanbelor.hl7v3.mapping.v3v2.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;

import com.lanbelor.hl7v3.mapping.v3v2.datatype.IdentifierSetter;
import com.lanbelor.hl7v3.ws.common.MFMIMT700701UV01ReplacementOf;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02MFMIMT700701UV01RegistrationEvent;

/**
 * Fills the MRG segment from the prior registrations a patient registry merge message replaces.
 */
public class MRGConverter {

	/**
	 * MRG-1 gets the ids of every replacementOf/priorRegistration/subject1/priorRegisteredRole of the first
	 * subject's registration event.
	 */
	public static void convertMRG(Segment mrg, PRPAIN201304UV02 msg) throws HL7Exception {
		// A missing control act process, an empty subject list or a missing registration event
		// leaves MRG untouched.
		if(msg.getControlActProcess() == null || msg.getControlActProcess().getSubject().isEmpty()
				|| msg.getControlActProcess().getSubject().get(0).getRegistrationEvent() == null)
			return;
		PRPAIN201304UV02MFMIMT700701UV01RegistrationEvent registrationEvent = msg.getControlActProcess().getSubject().get(0).getRegistrationEvent();
		// The repetition index is threaded through the setIds calls, each return value becoming
		// the next start, so ids of successive replacementOf entries append rather than overwrite.
		int rep = 0;
		for(MFMIMT700701UV01ReplacementOf replacementOf: registrationEvent.getReplacementOf()) {
			// Entries with any missing link down to priorRegisteredRole are skipped without
			// advancing the index.
			if(replacementOf.getPriorRegistration() != null && replacementOf.getPriorRegistration().getSubject1() != null
					&& replacementOf.getPriorRegistration().getSubject1().getValue() != null
					&& replacementOf.getPriorRegistration().getSubject1().getValue().getPriorRegisteredRole() != null)
				rep = IdentifierSetter.setIds(mrg, 1, rep, replacementOf.getPriorRegistration().getSubject1().getValue().getPriorRegisteredRole().getId());
		}
	}
}
