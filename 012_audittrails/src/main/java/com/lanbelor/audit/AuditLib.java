package com.lanbelor.audit;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Set-up of the audit library: init resolves once the address of this machine, which audits name
 * as the network access point of the local participant (the loopback address when the host name
 * does not resolve).
 */
public final class AuditLib {

	private static String hostAddress;

	private AuditLib() {
	}

	public static synchronized void init() {
		if (hostAddress == null) {
			InetAddress local;
			try {
				local = InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
				local = InetAddress.getLoopbackAddress();
			}
			hostAddress = local.getHostAddress();
		}
	}

	/** The IP address of this machine. */
	public static synchronized String hostAddress() {
		init();
		return hostAddress;
	}

	/** The id of this process, which audits give as alternative user id of the local participant. */
	public static String processId() {
		return String.valueOf(ProcessHandle.current().pid());
	}
}
