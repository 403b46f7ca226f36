/*
 * Runs conf/pprl-host.xml against a JDK HTTP server as backend, which records each request and
 * answers a PDQ query with a fixed patient in clear and anything else with an AA acknowledgement.
 * send posts a feed to the pprl service; call posts to any service and, for pprl, returns the
 * backend's copy of the request rather than the response, so assertions see what left the host.
 * The tests compare the feed's encodings with those in the PDQ answer to show that both directions
 * encode alike.
 */
package com.lanbelor.hl7.v3.handler.pprl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.hl7.v3.Soap12;
import com.lanbelor.susi.host.SusiHost;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A PIX feed through PPRLEncoderHandler (conf/pprl-host.xml) reaches the backend with encoded names and birth time;
 * a PDQ answer coming back from it is encoded the same way.
 */
class PPRLHostTest {
	/**
	 * Backend requests in arrival order, written on the server's handler thread.
	 */
	static final List<String> RECEIVED = new CopyOnWriteArrayList<>();
	static SusiHost host;
	static HttpServer backend;
	static String feed;

	@BeforeAll
	static void start() throws Throwable {
		feed = Files.readString(Paths.get("src/test/resources/PRPA_IN201301UV02.xml"));
		backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		backend.createContext("/", ex -> {
			String rq = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			RECEIVED.add(rq);
			// The answer is picked by whether the request contains PRPA_IN201305UV02; the PDQ
			// answer names Jim Jones in clear, so the host has to encode it on the way back.
			Soap12.answer(ex, rq.contains("PRPA_IN201305UV02") ? "<PRPA_IN201306UV02 xmlns=\"urn:hl7-org:v3\"><acknowledgement><typeCode code=\"AA\"/>"
							+ "</acknowledgement><controlActProcess><subject><registrationEvent><subject1><patient><patientPerson><name>"
							+ "<given>Jim</given><family>Jones</family></name><birthTime value=\"19700101\"/></patientPerson></patient>"
							+ "</subject1></registrationEvent></subject></controlActProcess></PRPA_IN201306UV02>"
							: "<MCCI_IN000002UV01 xmlns=\"urn:hl7-org:v3\"><acknowledgement><typeCode code=\"AA\"/></acknowledgement></MCCI_IN000002UV01>");
		});
		backend.start();
		// Set before the host starts; the backend's port, bound as 0, is only known now.
		System.setProperty("pprl.backend.url", "http://127.0.0.1:" + backend.getAddress().getPort() + "/pix");
		host = SusiHost.start(Paths.get("conf/pprl-host.xml"), 0);
	}

	@AfterAll
	static void stop() {
		if (host != null)
			host.close();
		backend.stop(0);
	}

	static String send(String body) throws Exception {
		return call("pprl", "PRPA_IN201301UV02", body);
	}

	static String call(String service, String action, String body) throws Exception {
		HttpResponse<String> rsp = Soap12.exchange("http://127.0.0.1:" + host.port() + "/" + service, action, body);
		// Success is judged by the AA acknowledgement in the body, not by the HTTP status.
		assertTrue(rsp.body().contains("<typeCode code=\"AA\"/>"), rsp.body());
		// The last backend request stands for this call, which holds while the tests send one
		// request at a time.
		return service.equals("pprl") ? RECEIVED.get(RECEIVED.size() - 1) : rsp.body();
	}

	static String value(String xml, String regex) {
		// Returns the first group of the first match and fails the test when nothing matches.
		Matcher m = Pattern.compile(regex).matcher(xml);
		assertTrue(m.find(), xml);
		return m.group(1);
	}

	@Test
	void feedReachesTheBackendWithEncodedNamesAndBirthTime() throws Exception {
		String first = send(feed);
		String family = value(first, "<family>([^<]*)</family>");
		String given = value(first, "<given>([^<]*)</given>");
		String birth = value(first, "<birthTime value=\"([^\"]*)\"");
		// No name of the feed may reach the backend in clear.
		assertFalse(first.contains("Jones") || first.contains(">Jim<"), first);
		// An encoder built by hand with the arguments 3, 2, 128 and true and the MD5 and SHA1 hash
		// functions must give exactly what the backend received for Jones.
		assertEquals(new PlainStringAttribute(null, 3, 2, 128, true, new com.lanbelor.susi.core.resource.hash.MD5HashFunction().hashFunction(),
				new com.lanbelor.susi.core.resource.hash.SHA1HashFunction().hashFunction()).encode("Jones"), family);
		// The birth time keeps the eight-digit form but must differ from the value sent.
		assertTrue(birth.matches("\\d{8}") && !birth.equals("19700101"), birth);

		// Changing only the family name leaves the given name and birth time encodings unchanged,
		// so each field is encoded on its own.
		String second = send(feed.replace("<family>Jones</family>", "<family>Smith</family>"));
		assertEquals(given, value(second, "<given>([^<]*)</given>"));
		assertEquals(birth, value(second, "<birthTime value=\"([^\"]*)\""));
		assertNotEquals(family, value(second, "<family>([^<]*)</family>"));
	}

	@Test
	void pdqAnswerIsEncodedOnItsWayBack() throws Exception {
		// The feed's encodings serve as reference; the PDQ answer's family name and birth time
		// must equal them.
		String fed = send(feed);
		String answer = call("pprlPdq", "PRPA_IN201305UV02", Files.readString(Paths.get("src/test/resources/PRPA_IN201305UV02.xml")));
		assertFalse(answer.contains(">Jones<") || answer.contains(">Jim<"), answer);
		assertEquals(value(fed, "<family>([^<]*)</family>"), value(answer, "<family>([^<]*)</family>"));
		assertEquals(value(fed, "<birthTime value=\"([^\"]*)\""), value(answer, "<birthTime value=\"([^\"]*)\""));
	}
}
