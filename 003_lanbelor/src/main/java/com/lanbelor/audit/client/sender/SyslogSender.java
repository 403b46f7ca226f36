package com.lanbelor.audit.client.sender;

import com.lanbelor.audit.client.AuditTrailException;
import com.lanbelor.audit.client.configuration.cs.ConfigurationInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Element;

/**
 * Collects XML audits and sends each as one RFC 5424 syslog message, the audit being the MSG:
 * "&lt;85&gt;1 TIMESTAMP HOSTNAME - PROCID IHE+RFC-3881 - BOM audit".
 */
@SuppressWarnings("deprecation")
public class SyslogSender {

	/** Facility 10 (security/authorization) and severity 5 (notice): 10 * 8 + 5. */
	private static final int PRI = 85;

	private static final String MSGID = "IHE+RFC-3881";

	private static final byte[] BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

	private final SyslogTransportInterface transport;

	private final ConfigurationInterface conf;

	private final ArrayList<byte[]> audits = new ArrayList<byte[]>();

	public SyslogSender(SyslogTransportInterface syslogTransport, ConfigurationInterface configuration) {
		this.transport = syslogTransport;
		this.conf = configuration;
	}

	/**
	 * Adds an audit given as DOM element, written as UTF-8 XML.
	 */
	public void appendMessage(Element audit) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		new XMLSerializer(os, new OutputFormat("xml", "UTF-8", false)).serialize(audit);
		audits.add(os.toByteArray());
	}

	/**
	 * Adds an audit given as XML text.
	 */
	public void appendMessage(String audit) {
		audits.add(audit.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sends every audit appended so far through the transport, then forgets them.
	 */
	public void send() throws IOException, AuditTrailException {
		String header = "<" + PRI + ">1 " + Instant.now().truncatedTo(ChronoUnit.MILLIS) + " " + hostName()
				+ " - " + ProcessHandle.current().pid() + " " + MSGID + " - ";
		ArrayList<AuditInfo> infos = new ArrayList<AuditInfo>(audits.size());
		for (byte[] audit : audits) {
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			message.write(header.getBytes(StandardCharsets.US_ASCII));
			message.write(BOM);
			message.write(audit);
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write((message.size() + " ").getBytes(StandardCharsets.US_ASCII));
			message.writeTo(frame);
			AuditInfo ai = new AuditInfo();
			try {
				ai.setAuditDetails(frame.toByteArray(), audit, message.toByteArray());
			} catch (NoSuchAlgorithmException e) {
				throw new AuditTrailException(e);
			}
			ai.setHost(conf.getHost());
			ai.setPort(conf.isTcpOverTls() ? conf.getTcpsport() : conf.getUdpport());
			infos.add(ai);
		}
		audits.clear();
		transport.send(infos, conf);
	}

	private static String hostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "-";
		}
	}
}
