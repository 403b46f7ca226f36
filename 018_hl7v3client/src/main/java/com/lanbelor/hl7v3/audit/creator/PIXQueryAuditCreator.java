/*
 * Builds the Query audit of a PIX query. The public constructor takes queryByParameter out of the
 * request once and hands it to the private one, which reads the query id and the patient
 * identifier that is audited.
 */
package com.lanbelor.hl7v3.audit.creator;

import com.lanbelor.hl7v3.messages.IHEActor;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201307UV02QueryByParameter;
import com.lanbelor.ws.soap.MessageInfo;

/**
 * The Query audit of a PIX query (ITI-45), naming the patient whose ids were asked for.
 */
public class PIXQueryAuditCreator extends QueryAuditCreator {

	public PIXQueryAuditCreator(String auditSourceId, boolean client, IHEActor actor, MessageInfo info,
			PRPAIN201309UV02 request, PRPAIN201310UV02 response) throws Exception {
		this(auditSourceId, client, actor, info, request,
				request.getControlActProcess().getQueryByParameter().getValue());
	}

	private PIXQueryAuditCreator(String auditSourceId, boolean client, IHEActor actor, MessageInfo info,
			PRPAIN201309UV02 request, PRPAMT201307UV02QueryByParameter query) throws Exception {
		// Only the first patientIdentifier is read, and its list of ids becomes the audited
		// patient ids; with no patientIdentifier, get(0) throws.
		super(auditSourceId, client, actor, info, "ITI-45", "PIX Query", request, query.getQueryId(),
				query.getParameterList().getPatientIdentifier().get(0).getValue());
	}
}
