package com.lanbelor.audit.client.configuration.cs;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The settings of an audit repository client: where audits go (host, UDP or TLS port), how
 * (TLS protocol, cipher suites, key and trust stores, signing) and whether failed TLS sends are
 * queued in a local SQLite file.
 */
public interface ConfigurationInterface {

	/** Send through the asynchronous queue instead of on the caller's thread. */
	boolean isUseDisruptor();

	/** Hand send errors to the caller instead of only logging them. */
	boolean isIsthrowexception();

	boolean isSigningAudits();

	X509Certificate getSigningCertificate();

	PrivateKey getSigningKey();

	/** The XML signature method URI, e.g. http://www.w3.org/2001/04/xmldsig-more#rsa-sha256. */
	String getSigningAuditsAlgorithm();

	/** Syslog over TLS (RFC 5425) when set, over UDP (RFC 5426) otherwise. */
	boolean isTcpOverTls();

	String getHost();

	/** The transport in use, as a name for logs. */
	String getClientprotocol();

	int getTcpsport();

	int getUdpport();

	boolean isQueueAudits();

	List<String> getCiphersuite();

	String getTlsProtocol();

	/** Path of the client key store. */
	String getMyKeystore();

	String getMyKeystorePassword();

	/** Path of the trust store. */
	String getMyTruststore();

	/** Path of the SQLite file that queues undelivered audits. */
	String getQueueFile();
}
