/*
 * Builds the Query audit of a patient demographics query. The query id comes from the request's
 * queryByParameter and the patient ids from every subject of the response; both go with the
 * request to QueryAuditCreator, which builds the audit. XCPDQueryAuditCreator reuses the
 * package-private constructor with its own transaction code.
 */
package com.lanbelor.hl7v3.audit.creator;

import com.lanbelor.hl7v3.messages.IHEActor;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01Subject1;
import com.lanbelor.ws.soap.MessageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The Query audit of a patient demographics query (ITI-47), naming the patients returned.
 */
public class PDQQueryAuditCreator extends QueryAuditCreator {

	public PDQQueryAuditCreator(String auditSourceId, boolean client, IHEActor actor, MessageInfo info,
			PRPAIN201305UV02 request, PRPAIN201306UV02 response) throws Exception {
		this(auditSourceId, client, actor, info, "ITI-47", "Patient Demographics Query", request, response);
	}

	/**
	 * Lets a subclass audit the same message pair under another transaction code and name; the
	 * request must hold a queryByParameter, since its query id is read here.
	 */
	PDQQueryAuditCreator(String auditSourceId, boolean client, IHEActor actor, MessageInfo info, String typeCode,
			String typeName, PRPAIN201305UV02 request, PRPAIN201306UV02 response) throws Exception {
		super(auditSourceId, client, actor, info, typeCode, typeName, request,
				request.getControlActProcess().getQueryByParameter().getValue().getQueryId(), returnedPatients(response));
	}

	/**
	 * Collects all ids of each returned patient, in response order; a response with no subject
	 * gives an empty list, so the audit names no patient.
	 */
	static List<II> returnedPatients(PRPAIN201306UV02 response) {
		List<II> ids = new ArrayList<>();
		for (PRPAIN201306UV02MFMIMT700711UV01Subject1 subject : response.getControlActProcess().getSubject()) {
			ids.addAll(subject.getRegistrationEvent().getSubject1().getPatient().getId());
		}
		return ids;
	}
}
