package com.lanbelor.hl7v3.audit.creator;

import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.dicomsupp95.Audit;
import com.lanbelor.audit.transition.ActiveParticipantList;
import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.CodedValueType;
import com.lanbelor.audit.transition.ParticipantObjectIdentificationList;
import com.lanbelor.generalpurpose.utils.hl7.PatIdImpl;
import com.lanbelor.hl7v3.messages.IHEActor;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.ws.soap.MessageInfo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Builds the IHE ATNA audit messages (DICOM Supplement 95) of one event of an IHE actor: the event
 * (DCM event id, IHE transaction as event type, success outcome), the source and destination of a
 * transaction, the SAML user as human requestor, the audit source and the participant objects.
 */
public abstract class AuditMessageCreator {

	static final String DCM = "DCM";
	static final String IHE_TRANSACTIONS = "IHE Transactions";
	static final String RFC_3881 = "RFC-3881";
	/** The WS-Addressing anonymous address, the source user id of a request without ReplyTo. */
	static final String ANONYMOUS = "http://www.w3.org/2005/08/addressing/anonymous";
	/** Audit source type 4: application server process. */
	static final String SOURCE_TYPE_APPLICATION_SERVER = "4";

	protected final String auditSourceId;
	/** Set when this process sent the request (the source), else it received it (the destination). */
	protected final boolean client;
	protected final IHEActor actor;
	protected final MessageInfo info;

	protected AuditMessageCreator(String auditSourceId, boolean client, IHEActor actor, MessageInfo info) {
		this.auditSourceId = auditSourceId;
		this.client = client;
		this.actor = actor;
		this.info = info;
	}

	/**
	 * The audits of the event, which happened millis milliseconds ago.
	 */
	public abstract List<Audit> getAudits(long millis) throws Exception;

	static CodedValueType coded(String code, String codeSystemName, String originalText) {
		CodedValueType cv = new CodedValueType();
		cv.setCsd_code(code);
		cv.setCodeSystemName(codeSystemName);
		cv.setOriginalText(originalText);
		return cv;
	}

	static String base64(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/** The detail naming an HL7 message: type II, the message id in Base64; null without id. */
	static Map<String, String> messageIdDetail(Message message) {
		return message.getId() == null ? null : Collections.singletonMap("II", base64(id(message.getId())));
	}

	/** A Patient Record audit (ITI-44) of one action on the patient with these ids. */
	protected Audit patientRecord(long millis, String actionCode, List<II> ids, Map<String, String> details) {
		AuditBuilder audit = new AuditBuilder(millis, "110110", "Patient Record", actionCode, "ITI-44", IHE_TRANSACTIONS,
				"Patient Identity Feed").transaction();
		for (II id : ids) {
			audit.patient(id, details);
		}
		return audit;
	}

	/** An instance identifier as root^extension. */
	static String id(II ii) {
		return ii.getRoot() + (ii.getExtension() == null ? "" : "^" + ii.getExtension());
	}

	/** One audit message, built part by part. */
	protected class AuditBuilder extends Audit {

		private final AuditMessageType message = createAudit();
		private final ActiveParticipantList participants = new ActiveParticipantList();
		private final ParticipantObjectIdentificationList objects = new ParticipantObjectIdentificationList();

		protected AuditBuilder(long millis, String eventId, String eventName, String actionCode, String typeCode,
				String typeCodeSystem, String typeName) {
			message.setEventIdentification(createEvent(0, eventId, DCM, actionCode, eventName, typeCode, typeName,
					typeCodeSystem, new DateTime(System.currentTimeMillis() - millis), null, null, null));
			message.setActiveParticipants(participants);
			message.setAuditSourceIdentification(
					createAuditSourceIdentification(auditSourceId, null, SOURCE_TYPE_APPLICATION_SERVER));
			message.setParticipantObjectIdentifications(objects);
		}

		protected void participant(String roleCode, String roleName, boolean requestor, String userId,
				String alternativeUserId, String networkAccessPoint) {
			participants.add(createActiveParticipant(
					roleCode == null ? null : Collections.singletonList(coded(roleCode, DCM, roleName)), true,
					networkAccessPoint, alternativeUserId, requestor, userId, null));
		}

		/**
		 * The source (the requester, from ReplyTo) and destination (the endpoint, from To) of the
		 * transaction, the local one with this machine's address and process id, the other with the
		 * remote address; then the SAML user, if any, as human requestor.
		 */
		protected AuditBuilder transaction() {
			String local = AuditLib.hostAddress();
			String pid = AuditLib.processId();
			participant("110153", "Source Role ID", true, info.getReplyTo() == null ? ANONYMOUS : info.getReplyTo(),
					client ? pid : null, client ? local : info.getRemoteAddr());
			participant("110152", "Destination Role ID", false, info.getTo(), client ? null : pid,
					client ? info.getRemoteAddr() : local);
			if (info.getUser() != null) {
				participant(null, null, true, info.getUser(), null, null);
			}
			return this;
		}

		/** The patient (person, patient role, patient number) with an id in XDS CX form. */
		protected void patient(II id, Map<String, String> details) {
			objects.add(createParticipantObjectIdentification(new PatIdImpl(id.getExtension(), id.getRoot(), null).getXdsCX(),
					1, 1, null, null, coded("2", RFC_3881, "Patient Number"), null, details, null));
		}

		/** The query (system object in query role) typed by its transaction, carrying it in Base64. */
		protected void query(String id, String typeCode, String typeName, String queryBase64) {
			objects.add(createParticipantObjectIdentification(id, 2, 24, null, null,
					coded(typeCode, IHE_TRANSACTIONS, typeName), queryBase64, null, null));
		}
	}
}
