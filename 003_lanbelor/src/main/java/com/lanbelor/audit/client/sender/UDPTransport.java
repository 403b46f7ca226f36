/*
 * Sends each audit's RFC 5424 message as its own UDP datagram to the configured host and UDP port,
 * resolving the host once for the whole batch.
 */
package com.lanbelor.audit.client.sender;

import com.lanbelor.audit.client.configuration.cs.ConfigurationInterface;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Syslog over UDP (RFC 5426): one datagram per syslog message, to host:udpport.
 */
public class UDPTransport implements SyslogTransportInterface {

	@Override
	public void send(ArrayList<AuditInfo> audits, ConfigurationInterface conf) throws IOException {
		InetAddress address = InetAddress.getByName(conf.getHost());
		// The try-with-resources closes the socket even when one send throws, which leaves the
		// remaining audits of the batch unsent.
		try (DatagramSocket socket = new DatagramSocket()) {
			for (AuditInfo audit : audits) {
				byte[] message = audit.getOriginalHeaderAndAudit();
				socket.send(new DatagramPacket(message, message.length, address, conf.getUdpport()));
			}
		}
	}
}
