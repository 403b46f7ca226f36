/*
 * Turns one merge message into two Patient Record audits that share the event time and the message
 * id detail: an update of the surviving patient and a delete of the subsumed one. The constructor
 * reads both id lists and the detail up front, so getAudits only builds.
 */
package com.lanbelor.hl7v3.audit.creator;

import com.lanbelor.audit.dicomsupp95.Audit;
import com.lanbelor.hl7v3.messages.IHEActor;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02MFMIMT700701UV01RegistrationEvent;
import com.lanbelor.ws.soap.MessageInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The audits of a patient merge (ITI-44): a Patient Record update of the surviving patient and a
 * Patient Record delete of the subsumed one (the prior registration replaced).
 */
public class PatientMergeAuditCreator extends AuditMessageCreator {

	private final List<II> survivingIds;
	private final List<II> subsumedIds;
	private final Map<String, String> messageId;

	public PatientMergeAuditCreator(String auditSourceId, boolean client, IHEActor actor, MessageInfo info,
			PRPAIN201304UV02 body) {
		super(auditSourceId, client, actor, info);
		// Only the first subject and its first replacementOf are read; if either list is empty,
		// get(0) throws and no creator is made.
		PRPAIN201304UV02MFMIMT700701UV01RegistrationEvent event = body.getControlActProcess().getSubject().get(0)
				.getRegistrationEvent();
		this.survivingIds = event.getSubject1().getPatient().getId();
		this.subsumedIds = event.getReplacementOf().get(0).getPriorRegistration().getSubject1().getValue()
				.getPriorRegisteredRole().getId();
		this.messageId = messageIdDetail(body);
	}

	@Override
	public List<Audit> getAudits(long millis) {
		// The update always comes before the delete, and both take the same millis, so they carry
		// one event time.
		return Arrays.asList(patientRecord(millis, "U", survivingIds, messageId),
				patientRecord(millis, "D", subsumedIds, messageId));
	}
}
