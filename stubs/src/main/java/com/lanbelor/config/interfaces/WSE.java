/*
 * Stand-in for the maker's configuration interfaces: a web service endpoint.
 */
package com.lanbelor.config.interfaces;

import java.net.URL;

public interface WSE {
	String url();

	URL URL();

	/** Where the endpoint is configured. */
	String cfgKey();
}
