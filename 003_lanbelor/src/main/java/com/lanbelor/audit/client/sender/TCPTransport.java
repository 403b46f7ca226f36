package com.lanbelor.audit.client.sender;

import com.lanbelor.audit.client.AuditTrailException;
import com.lanbelor.audit.client.configuration.cs.ConfigurationInterface;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Syslog over TLS (RFC 5425): the framed messages go through AuditBuffer, which queues them in
 * SQLite when the repository cannot be reached and queueing is on.
 */
public class TCPTransport implements SyslogTransportInterface {

	@Override
	public void send(ArrayList<AuditInfo> audits, ConfigurationInterface conf) throws IOException, AuditTrailException {
		new AuditBuffer(conf).send(audits);
	}
}
