package com.lanbelor.audit.client.sender;

import com.lanbelor.audit.client.AuditTrailException;
import com.lanbelor.audit.client.configuration.cs.ConfigurationInterface;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A way of carrying syslog messages to the audit repository.
 */
public interface SyslogTransportInterface {

	/**
	 * Sends the audits to the repository of conf. Each AuditInfo holds the RFC 5424 message
	 * (getOriginalHeaderAndAudit), its RFC 5425 TLS frame (getAuditDetails) and the audit alone
	 * (getMessageToUseForMd5).
	 */
	void send(ArrayList<AuditInfo> audits, ConfigurationInterface conf) throws IOException, AuditTrailException;
}
