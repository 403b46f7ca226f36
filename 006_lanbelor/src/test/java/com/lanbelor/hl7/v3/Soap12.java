package com.lanbelor.hl7.v3;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/** The SOAP 1.2 requests of the host tests: an HL7 v3 body in an envelope, posted with its action. */
public final class Soap12 {
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	private Soap12() {
	}

	public static String envelope(String body) {
		return "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Header/><env:Body>" + body + "</env:Body></env:Envelope>";
	}

	/** Posts the body in an envelope with action urn:hl7-org:v3:ACTION. */
	public static HttpResponse<String> exchange(String url, String action, String body) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "application/soap+xml; charset=utf-8; action=\"urn:hl7-org:v3:" + action + "\"")
				.POST(HttpRequest.BodyPublishers.ofString(envelope(body))).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** The answer's text of exchange. */
	public static String post(String url, String action, String body) throws Exception {
		return exchange(url, action, body).body();
	}
}
