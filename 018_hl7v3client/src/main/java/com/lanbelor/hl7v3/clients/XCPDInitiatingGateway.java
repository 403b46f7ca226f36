package com.lanbelor.hl7v3.clients;

import java.util.List;

import javax.net.ssl.SSLContext;

import com.lanbelor.audit.client.AuditTrail;
import com.lanbelor.audit.dicomsupp95.Audit;
import com.lanbelor.hl7v3.audit.creator.XCPDQueryAuditCreator;
import com.lanbelor.hl7v3.messages.HL7V3Action;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.ws.soap.MessageInfo;

/**
 * The initiating gateway's client of a responding gateway (XCPD, ITI-55): sends a cross gateway
 * patient discovery query (SOAP 1.2, WS-Addressing, the SAML assertions in wsse:Security) to the
 * endpoint, over TLS with the given SSL configuration for an https endpoint, and, when auditing is
 * enabled, sends the Query audit of the transaction to the audit repository.
 */
public class XCPDInitiatingGateway extends V3Client<PRPAIN201305UV02, PRPAIN201306UV02> {
	private boolean auditEnabled;
	private AuditClientConfiguration auditConfiguration;

	public void setSSLConfiguration(SSLContext sslConfiguration) {
		this.sslConfiguration = sslConfiguration;
	}

	public void setAuditEnabled(boolean auditEnabled) {
		this.auditEnabled = auditEnabled;
	}

	public void setAuditConfiguration(AuditClientConfiguration auditConfiguration) {
		this.auditConfiguration = auditConfiguration;
	}

	public PRPAIN201306UV02 crossGatewayPatientDiscoverySend(PRPAIN201305UV02 rq) throws Exception {
		long start = System.currentTimeMillis();
		PRPAIN201306UV02 rsp = send(rq, HL7V3Action.XCPD_QUERY.actionName, PRPAIN201306UV02.class);
		if (auditEnabled && auditConfiguration != null) {
			audit(rq, rsp, System.currentTimeMillis() - start);
		}
		return rsp;
	}

	/** The Query audit of this client (the source of the transaction; the user of the first assertion). */
	private void audit(PRPAIN201305UV02 rq, PRPAIN201306UV02 rsp, long millis) throws Exception {
		String user = assertion != null && assertion.length > 0 ? SAML2Utilities.getUserNameForAudit(SAML2Utilities.fromElement(assertion[0])) : null;
		MessageInfo info = new MessageInfo(getEndpoint().getHost(), getEndpoint().getHost(), null, HL7V3Action.XCPD_QUERY.actionName,
				getEndpoint().toExternalForm(), null, user);
		List<Audit> audits = new XCPDQueryAuditCreator(auditConfiguration.getAuditSourceIdentifier(), true, null, info, rq, rsp).getAudits(millis);
		for (Audit audit : audits) {
			AuditTrail.getInstance().send(audit.getXML().getOwnerDocument(), auditConfiguration.getAuditRepositoryConfiguration());
		}
	}
}
