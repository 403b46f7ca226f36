package com.lanbelor.hl7v3.audit.creator;

import com.lanbelor.hl7v3.messages.IHEActor;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.ws.soap.MessageInfo;

/**
 * The Query audit of a cross gateway patient discovery (ITI-55), naming the patients returned.
 */
public class XCPDQueryAuditCreator extends PDQQueryAuditCreator {

	public XCPDQueryAuditCreator(String auditSourceId, boolean client, IHEActor actor, MessageInfo info,
			PRPAIN201305UV02 request, PRPAIN201306UV02 response) throws Exception {
		super(auditSourceId, client, actor, info, "ITI-55", "Cross Gateway Patient Discovery", request, response);
	}
}
