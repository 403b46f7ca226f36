package com.lanbelor.hl7v3.audit.creator;

import com.lanbelor.audit.dicomsupp95.Audit;
import com.lanbelor.hl7v3.messages.IHEActor;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.ws.soap.MessageInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The Patient Record audit of a patient identity feed (ITI-44): created, updated or deleted, naming
 * the patient's ids, each with the feed's message id as detail.
 */
public class PatientCRUDAuditCreator extends AuditMessageCreator {

	private final String actionCode;
	private final List<II> patientIds;
	private final Map<String, String> messageId;

	public PatientCRUDAuditCreator(String auditSourceId, boolean client, IHEActor actor, MessageInfo info, Message body,
			Patient patient, boolean insert, boolean update, boolean delete) {
		super(auditSourceId, client, actor, info);
		this.actionCode = insert ? "C" : update ? "U" : delete ? "D" : "R";
		this.patientIds = patient.getId();
		this.messageId = messageIdDetail(body);
	}

	@Override
	public List<Audit> getAudits(long millis) {
		return Collections.singletonList(patientRecord(millis, actionCode, patientIds, messageId));
	}
}
