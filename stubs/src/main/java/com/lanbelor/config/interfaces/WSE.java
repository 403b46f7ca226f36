/*
 * Stand-in for the maker's configuration interfaces: a web service endpoint.
 */
package com.lanbelor.config.interfaces;

import com.lanbelor.config.interfaces.security.SSLConfigType;

import java.net.URL;

import javax.net.ssl.SSLContext;

public interface WSE {
	String url();

	URL URL();

	/** The TLS context for connections to (Client) the endpoint. */
	SSLContext sslConfig(SSLConfigType type);

	/** Where the endpoint is configured. */
	String cfgKey();
}
