/*
 * Runs the host's v2 bridge services end to end. An HL7V2ServerStandIn on a free port records each
 * HL7 v2 message it gets and answers it. The host is started from conf/hl7v3-host.xml once the
 * server's port is known. Each test posts a SOAP 1.2 envelope with an HL7 v3 body, then checks
 * both the v2 message the server received and the v3 answer. RECEIVED and error are shared between
 * the test thread and the server's handling thread, hence the copy-on-write list and the volatile
 * field. Tests that read RECEIVED.get(0) clear it first; the query test reads the last entry
 * instead.
 */
package com.lanbelor.hl7.v3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.standin.HL7V2ServerStandIn;
import com.lanbelor.susi.host.SusiHost;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ca.uhn.hl7v2.AcknowledgmentCode;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;

/** V2ConversionHandler of conf/hl7v3-host.xml (services v2bridge, v2bridgeMapped, v2unreachable) against the HL7 v2 server stand-in. */
class V2BridgeHostTest {

	/**
	 * Encoded text of every v2 message the server got, in arrival order; it is written on the
	 * server's thread and read by the tests.
	 */
	private static final List<String> RECEIVED = new CopyOnWriteArrayList<>();
	/** When set, the v2 server answers with an AE acknowledgement carrying this text. */
	private static volatile String error;
	private static HL7V2ServerStandIn v2;
	private static SusiHost host;
	/**
	 * The PIX feed body, read once from the test resources and reused by every test.
	 */
	private static String feed;

	@BeforeAll
	static void start() throws Throwable {
		// Port 0 lets the server take a free port; the anonymous subclass records each message
		// before deciding how to answer.
		v2 = new HL7V2ServerStandIn(0) {
			@Override
			public synchronized Message processMessage(Message msg, Map<String, Object> meta) throws HL7Exception {
				// Recorded before any answer is built, so a test sees the message even when the
				// server answers with an error.
				RECEIVED.add(msg.encode());
				try {
					// With error set, the message is acknowledged AE with that text; otherwise the
					// base class answers normally. The IOException is wrapped because this method
					// may only throw HL7Exception.
					return error != null ? msg.generateACK(AcknowledgmentCode.AE, new HL7Exception(error)) : super.processMessage(msg, meta);
				} catch (IOException e) {
					throw new HL7Exception(e);
				}
			}
		};
		// The server's real port is known only after construction. It is published before
		// SusiHost.start and cleared in stop(), so later classes in the same JVM do not inherit
		// it.
		System.setProperty("v2.server.port", String.valueOf(v2.port()));
		host = SusiHost.start(Paths.get("conf/hl7v3-host.xml"), 0);
		feed = Files.readString(Paths.get("src/test/resources/PRPA_IN201301UV02.xml"));
	}

	@AfterAll
	static void stop() throws Exception {
		host.close();
		v2.close();
		System.clearProperty("v2.server.port");
	}

	/**
	 * Sends the action as urn:hl7-org:v3:<action> in the Content-Type parameter, as SOAP 1.2
	 * carries it. The envelope comes from V3HostTest.envelope with the fixed message id
	 * urn:uuid:rq-v2. A new HttpClient is built on each call.
	 */
	private static HttpResponse<String> post(String service, String action, String body) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.port() + "/" + service))
				.header("Content-Type", "application/soap+xml; charset=utf-8; action=\"urn:hl7-org:v3:" + action + "\"")
				.POST(HttpRequest.BodyPublishers.ofString(V3HostTest.envelope("urn:uuid:rq-v2", body))).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void pixFeedReachesV2ServerAsA01AndIsAcknowledgedInV3() throws Throwable {
		// Cleared so the feed's v2 form is the only entry, at index 0.
		RECEIVED.clear();
		HttpResponse<String> ack = post("v2bridge", "PRPA_IN201301UV02", feed);
		// One v3 feed must give exactly one v2 message.
		assertEquals(1, RECEIVED.size());
		// The v3 add must arrive as an ADT^A01 that carries the feed's patient name in v2 form.
		assertTrue(RECEIVED.get(0).contains("ADT^A01") && RECEIVED.get(0).contains("Jones^Jim"), RECEIVED.get(0));
		assertTrue(ack.body().contains("MCCI_IN000002UV01") && ack.body().contains("<typeCode code=\"AA\"/>"), ack.body());
		// acknowledgement points at the request, sender and receiver swapped
		assertTrue(ack.body().contains("extension=\"FEED1\""), ack.body());
		assertTrue(ack.body().matches("(?s).*<sender[^>]*>\\s*<device[^>]*>\\s*<id root=\"1\\.2\\.3\\.8\".*"), ack.body());
		assertTrue(ack.body().matches("(?s).*<receiver[^>]*>\\s*<device[^>]*>\\s*<id root=\"1\\.2\\.3\\.9\".*"), ack.body());
	}

	@Test
	void pdqQueryIsAnsweredWithTheMatchingPatientsOfTheV2Server() throws Throwable {
		// The feed is posted first so the v2 server holds the patient the query should find.
		// RECEIVED is not cleared, so the query is checked as its last entry.
		post("v2bridge", "PRPA_IN201301UV02", feed);
		HttpResponse<String> rsp = post("v2bridge", "PRPA_IN201305UV02", Files.readString(Paths.get("src/test/resources/PRPA_IN201305UV02.xml")));
		// The PDQ query must reach the v2 server as a QBP^Q22.
		assertTrue(RECEIVED.get(RECEIVED.size() - 1).contains("QBP^Q22"), RECEIVED.toString());
		assertTrue(rsp.body().contains("PRPA_IN201306UV02") && rsp.body().contains("<queryResponseCode code=\"OK\"/>"), rsp.body());
		// The v2 side's patient comes back as a v3 subject with id PID1 and its family name, and
		// the answer points at query QUERY1.
		assertTrue(rsp.body().contains("extension=\"PID1\"") && rsp.body().contains("<family>Jones</family>"), rsp.body());
		assertTrue(rsp.body().contains("extension=\"QUERY1\""), rsp.body());
	}

	@Test
	void v2ErrorAndUnreachableV2ServerBecomeV3Errors() throws Throwable {
		// Switches the v2 server to AE answers; the finally block resets it so a failed assertion
		// does not leak the error into other tests.
		error = "patient locked";
		try {
			HttpResponse<String> ack = post("v2bridge", "PRPA_IN201301UV02", feed);
			assertTrue(ack.body().contains("MCCI_IN000002UV01") && ack.body().contains("<typeCode code=\"AE\"/>"), ack.body());
			assertTrue(ack.body().contains("extension=\"FEED1\""), ack.body());
		} finally {
			error = null;
		}
		// The failure of the v2unreachable service must still come back as an MCCI AE
		// acknowledgement for FEED1 carrying V3-PROCESSING-FAILED.
		HttpResponse<String> nak = post("v2unreachable", "PRPA_IN201301UV02", feed);
		assertTrue(nak.body().contains("MCCI_IN000002UV01") && nak.body().contains("<typeCode code=\"AE\"/>"), nak.body());
		assertTrue(nak.body().contains("V3-PROCESSING-FAILED") && nak.body().contains("extension=\"FEED1\""), nak.body());
	}

	@Test
	void configuredMappingFileIsUsed() throws Throwable {
		// Cleared so index 0 is this service's message.
		RECEIVED.clear();
		post("v2bridgeMapped", "PRPA_IN201301UV02", feed);
		// conf/v2-mapping.xml: ids of 1.2.3.4 go to PID-18 (account number) instead of PID-3
		String pid = RECEIVED.get(0).replaceAll("(?s).*\r(PID\\|[^\r]*).*", "$1");
		// The regex keeps the segment that follows a carriage return and starts with PID|. Split
		// with limit -1 keeps empty fields, and index 0 is the segment name, so index 18 is PID-18
		// and index 3 is PID-3.
		assertTrue(pid.split("\\|", -1)[18].startsWith("PID1") && !pid.split("\\|", -1)[3].contains("PID1"), pid);
	}
}
