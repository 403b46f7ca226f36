/*
 * Stand-in for the maker's security library (outside code, not part of this project): a TLS
 * client socket built from a key store and a trust store with the JDK's JSSE.
 */
package com.lanbelor.security.ssl;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class ClientSSLSocket {

	private String[] protocols;

	/** The TLS protocols the socket may use, e.g. TLSv1.2; all the JDK enables when not set. */
	public void setProtocols(String[] enabledProtocols) {
		this.protocols = enabledProtocols;
	}

	/**
	 * Connects a TLS socket to host:port. The key store (client certificate) and trust store are
	 * file paths; a store whose path is null is left to the JDK default. An empty suite list keeps
	 * the JDK's suites.
	 */
	public Socket init(int port, String host, String[] cipherSuites, String keystore, String keystorePassword,
			String truststore, String truststorePassword) throws IOException {
		try {
			KeyManagerFactory kmf = null;
			if (keystore != null) {
				char[] pw = keystorePassword == null ? null : keystorePassword.toCharArray();
				kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(KeyStore.getInstance(new File(keystore), pw), pw);
			}
			TrustManagerFactory tmf = null;
			if (truststore != null) {
				tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(KeyStore.getInstance(new File(truststore),
						truststorePassword == null ? null : truststorePassword.toCharArray()));
			}
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf == null ? null : kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
			SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket(host, port);
			if (protocols != null) {
				socket.setEnabledProtocols(protocols);
			}
			if (cipherSuites != null && cipherSuites.length > 0) {
				socket.setEnabledCipherSuites(cipherSuites);
			}
			return socket;
		} catch (GeneralSecurityException e) {
			throw new IOException("Unable to set up TLS to " + host + ":" + port + ": " + e.getMessage(), e);
		}
	}
}
