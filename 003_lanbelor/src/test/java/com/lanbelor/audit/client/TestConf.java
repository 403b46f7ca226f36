/*
 * Supplies every setting that AuditTrail reads, from plain fields the tests set directly, and
 * always targets 127.0.0.1. One JKS file made by keytool serves as key store, trust store and
 * source of the signing key, so client and repository trust each other's self-signed certificate.
 * Each instance gets its own empty SQLite queue file.
 */
package com.lanbelor.audit.client;

import com.lanbelor.audit.client.configuration.cs.ConfigurationInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

/**
 * Client settings for the tests, pointing at 127.0.0.1, with a self-signed key made by keytool
 * that both client and repository stand-in use.
 */
public class TestConf implements ConfigurationInterface {

	static final String PASSWORD = "changeit";

	/**
	 * All flags start false and both ports start at zero, and tests set the port the repository
	 * returns before sending.
	 */
	boolean useDisruptor, throwException, signing, tls, queue;
	int tcpsPort, udpPort;
	String keystore, queueFile;
	X509Certificate certificate;
	PrivateKey key;

	/** A JKS key store with one RSA key for CN=127.0.0.1, made in dir. */
	static String makeKeystore(Path dir) throws IOException, InterruptedException {
		// Runs the keytool of the running JDK and drains its output so the process cannot block on
		// a full pipe; a non-zero exit or a missing file raises IOException.
		String file = dir.resolve("audit.jks").toString();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"audit", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2",
				"-storetype", "JKS", "-keystore", file, "-storepass", PASSWORD, "-keypass", PASSWORD)
				.redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0 || !new File(file).exists()) {
			throw new IOException("keytool failed");
		}
		return file;
	}

	TestConf(String keystoreFile, Path dir) throws Exception {
		this.keystore = keystoreFile;
		// A fresh temp file for each instance keeps the audits one test queues out of sight of
		// another test.
		this.queueFile = Files.createTempFile(dir, "queue", ".db").toString();
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keystoreFile)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		// The certificate and key are read under the alias the key store was generated with.
		this.certificate = (X509Certificate) ks.getCertificate("audit");
		this.key = (PrivateKey) ks.getKey("audit", PASSWORD.toCharArray());
	}

	public boolean isUseDisruptor() { return useDisruptor; }
	public boolean isIsthrowexception() { return throwException; }
	public boolean isSigningAudits() { return signing; }
	public X509Certificate getSigningCertificate() { return certificate; }
	public PrivateKey getSigningKey() { return key; }
	public String getSigningAuditsAlgorithm() { return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"; }
	public boolean isTcpOverTls() { return tls; }
	public String getHost() { return "127.0.0.1"; }
	/**
	 * The protocol name follows the tls flag, so a configuration that nobody changes sends over
	 * UDP.
	 */
	public String getClientprotocol() { return tls ? "TLS" : "UDP"; }
	public int getTcpsport() { return tcpsPort; }
	public int getUdpport() { return udpPort; }
	public boolean isQueueAudits() { return queue; }
	public List<String> getCiphersuite() { return Collections.emptyList(); }
	public String getTlsProtocol() { return "TLSv1.2"; }
	public String getMyKeystore() { return keystore; }
	public String getMyKeystorePassword() { return PASSWORD; }
	public String getMyTruststore() { return keystore; }
	public String getQueueFile() { return queueFile; }
}
