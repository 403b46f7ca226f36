/*
 * Stand-in for the maker's SOAP library (outside code): an endpoint URL and its SOAP protocol
 * (SAAJ name, e.g. "SOAP 1.2 Protocol").
 */
package com.lanbelor.soap.io;

public class SoapEndpoint {

	private final String url;
	private final String protocol;

	public SoapEndpoint(String url, String protocol) {
		this.url = url;
		this.protocol = protocol;
	}

	public String getUrl() {
		return url;
	}

	public String getProtocol() {
		return protocol;
	}
}
