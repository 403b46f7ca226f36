/*
 * Hands the merge interaction and trigger event, together with a DuplicatesResolvedPatientCreator,
 * to PatientFeedMessageCreator, then gathers the ids of the merged patient under a single
 * replacementOf branch of the registration event.
 */
package com.lanbelor.hl7v3.messages.creators;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.messages.patient.creators.DuplicatesResolvedPatientCreator;
import com.lanbelor.hl7v3.util.JaxbTree;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201303UV02Patient;

/**
 * Builds a PIX merge (PRPA_IN201304UV02): the surviving patient and the ids of the merged one.
 */
public class DuplicatesResolvedCreator extends PatientFeedMessageCreator<PRPAIN201304UV02, PRPAMT201303UV02Patient> {

	/**
	 * Null until the first non-null merge id; after that it holds the element that further ids are
	 * added to.
	 */
	private Object priorRegisteredRole;

	public DuplicatesResolvedCreator() {
		super(PRPAIN201304UV02.class, "PRPA_IN201304UV02", "PRPA_TE201304UV02", new DuplicatesResolvedPatientCreator());
	}

	/**
	 * Adds an id of the patient merged into the surviving one.
	 */
	public void addMergeId(II id) {
		if (id == null)
			return;
		// The replacementOf, the obsolete prior registration and the prior role are built only
		// once, so three addMergeId calls give one prior role with three ids, while a null id
		// builds nothing.
		if (priorRegisteredRole == null) {
			Object replacementOf = JaxbTree.add(getRegistrationEvent(), "replacementOf");
			JaxbTree.addValue(replacementOf, "typeCode", "RPLC");
			Object priorRegistration = JaxbTree.child(replacementOf, "priorRegistration");
			JaxbTree.addValue(priorRegistration, "classCode", "REG");
			JaxbTree.addValue(priorRegistration, "moodCode", "EVN");
			JaxbTree.set(priorRegistration, "statusCode", CodeCreator.createCode("obsolete", CS.class));
			Object subject = JaxbTree.child(priorRegistration, "subject1");
			JaxbTree.set(subject, "typeCode", "SBJ");
			priorRegisteredRole = JaxbTree.child(subject, "priorRegisteredRole");
			JaxbTree.addValue(priorRegisteredRole, "classCode", "PAT");
		}
		JaxbTree.addValue(priorRegisteredRole, "id", id);
	}
}
