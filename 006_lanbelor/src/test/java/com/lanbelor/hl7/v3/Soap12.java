package com.lanbelor.hl7.v3;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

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

	/** A test server's answer: the body in an envelope, HTTP 200. */
	public static void answer(HttpExchange ex, String body) throws IOException {
		byte[] b = envelope(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/** The answer's text of exchange. */
	public static String post(String url, String action, String body) throws Exception {
		return exchange(url, action, body).body();
	}
}
