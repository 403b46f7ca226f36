/*
 * Starts conf/upi-host.xml against a UPIServiceStandIn holding one person and a JDK HTTP server as
 * the local PDQ supplier, which answers OK with one patient when the request mentions Smith and NF
 * otherwise. The inbox and processed directories pass to the host as system properties before it
 * starts, and the inbox is seeded with files for the broadcast daemon. The PDQ tests post to
 * upiPdq and look for ids with hasId; the daemon test polls the inbox until the files have left
 * it.
 */
package com.lanbelor.hl7.v3.handler.upi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.hl7.v3.Soap12;
import com.lanbelor.standin.UPIServiceStandIn;
import com.lanbelor.susi.host.SusiHost;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The UPI services of conf/upi-host.xml: PDQ queries the local supplier answers empty go to the UPI stand-in; the
 * broadcast daemon moves the inbox's broadcasts to the processed directory.
 */
class UPIHostTest {
	/**
	 * The SPID under which start() adds the one UPI person; a response holding it came from the
	 * UPI.
	 */
	static final String SPID = "761337610411111111";
	static SusiHost host;
	static HttpServer local;
	static UPIServiceStandIn upi;
	static int upiPort;
	static String query;
	static Path inbox;
	static Path processed;

	@BeforeAll
	static void start() throws Throwable {
		query = Files.readString(Paths.get("src/test/resources/PRPA_IN201305UV02.xml"));
		inbox = Files.createTempDirectory("upi-inbox");
		// processed lies inside the inbox, where the daemon test expects the moved files.
		processed = inbox.resolve("processed");
		String broadcast = "<broadcast xmlns=\"http://www.ech.ch/xmlns/eCH-0215/1\"><content><cancellationOfSPID/></content></broadcast>";
		Files.writeString(inbox.resolve("data1.xml"), broadcast);
		Files.writeString(inbox.resolve("data2.xml"), broadcast);
		// data3 holds no broadcast and notes.xml does, yet the daemon test expects data3 moved and
		// notes.xml left, so the file name decides which files the daemon takes.
		Files.writeString(inbox.resolve("data3.xml"), "<notABroadcast/>");
		Files.writeString(inbox.resolve("notes.xml"), broadcast);
		System.setProperty("upi.inbox", inbox.toString());
		System.setProperty("upi.processed", processed.toString());
		upi = new UPIServiceStandIn(0);
		upi.addPerson(SPID, "7560000000011", "Jim", "Jones", "1", "1970-01-01");
		// Kept so that the test closing the UPI can restart it on the same port, which upi.url
		// still points to.
		upiPort = upi.url().getPort();
		// the local PDQ supplier: knows Smith, nobody else
		local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		local.createContext("/", ex -> {
			// Any request mentioning Smith is a hit with patient LOCAL-4711; every other gets an
			// empty NF answer, which sends the host on to the UPI.
			boolean hit = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("Smith");
			Soap12.answer(ex, "<PRPA_IN201306UV02 xmlns=\"urn:hl7-org:v3\" ITSVersion=\"XML_1.0\"><id root=\"1.2.3.8\" extension=\"LOCAL\"/>"
					+ "<acknowledgement><typeCode code=\"AA\"/></acknowledgement><controlActProcess classCode=\"CACT\" moodCode=\"EVN\">"
					+ (hit ? "<subject typeCode=\"SUBJ\"><registrationEvent classCode=\"REG\" moodCode=\"EVN\"><subject1 typeCode=\"SBJ\">"
							+ "<patient classCode=\"PAT\"><id root=\"1.2.3.10\" extension=\"LOCAL-4711\"/></patient></subject1></registrationEvent></subject>" : "")
					+ "<queryAck><queryResponseCode code=\"" + (hit ? "OK" : "NF") + "\"/></queryAck></controlActProcess></PRPA_IN201306UV02>");
		});
		local.start();
		System.setProperty("upi.local.url", "http://127.0.0.1:" + local.getAddress().getPort() + "/pdq");
		System.setProperty("upi.url", upi.url().toString());
		host = SusiHost.start(Paths.get("conf/upi-host.xml"), 0);
	}

	@AfterAll
	static void stop() {
		if (host != null)
			host.close();
		local.stop(0);
		upi.close();
	}

	static String pdq(String body) throws Exception {
		HttpResponse<String> rsp = Soap12.exchange("http://127.0.0.1:" + host.port() + "/upiPdq", "PRPA_IN201305UV02", body);
		assertEquals(200, rsp.statusCode(), rsp.body());
		return rsp.body();
	}

	static boolean hasId(String xml, String root, String extension) {
		// Matches a self-closing id with the given root and extension in any attribute order; dots
		// in the root are escaped, the extension goes into the pattern as is.
		return xml.matches("(?s).*<id(?=[^>]*root=\"" + root.replace(".", "\\.") + "\")(?=[^>]*extension=\"" + extension + "\")[^>]*/>.*");
	}

	@Test
	void emptyLocalAnswerGetsTheUPIPersonWithSpidAndAhvNumber() throws Exception {
		String rsp = pdq(query);
		assertTrue(rsp.contains("PRPA_IN201306UV02") && rsp.contains("<queryResponseCode code=\"OK\"/>"), rsp);
		// The UPI answer must carry both the SPID and the number 7560000000011, each under its own
		// root.
		assertTrue(hasId(rsp, "2.16.756.5.30.1.127.3.10.3", SPID) && hasId(rsp, "2.16.756.5.32", "7560000000011"), rsp);
		assertTrue(rsp.contains("<family>Jones</family>") && rsp.contains("<given>Jim</given>"), rsp);
	}

	@Test
	void localHitIsLeftAloneAndUPIDownGivesAnErrorResponse() throws Exception {
		String rsp = pdq(query.replace("Jones", "Smith"));
		// A local hit is passed back as is, with no UPI identifier added.
		assertTrue(hasId(rsp, "1.2.3.10", "LOCAL-4711") && !rsp.contains("2.16.756.5.32"), rsp);

		upi.close();
		try {
			// With the UPI closed the host must answer AE with the id QUERY1 and no SPID.
			rsp = pdq(query);
			assertTrue(rsp.contains("<typeCode code=\"AE\"/>") && hasId(rsp, "1.2.3.7", "QUERY1") && !rsp.contains(SPID), rsp);
		} finally {
			// Restarted on the same port with the same person, in finally, so that later tests
			// still find the UPI.
			upi = new UPIServiceStandIn(upiPort);
			upi.addPerson(SPID, "7560000000011", "Jim", "Jones", "1", "1970-01-01");
		}
	}

	@Test
	void daemonRunMovesTheBroadcastsToProcessedAndLeavesOtherFiles() throws Exception {
		// Polls at most 100 times at 100 ms, about ten seconds, until data1 to data3 have left the
		// inbox; the non-short-circuit | evaluates all three checks.
		for (int i = 0; i < 100 && Files.exists(inbox.resolve("data3.xml")) | Files.exists(inbox.resolve("data1.xml")) | Files.exists(inbox.resolve("data2.xml")); i++)
			Thread.sleep(100);
		for (String f : new String[] { "data1.xml", "data2.xml", "data3.xml" })
			assertTrue(Files.exists(processed.resolve(f)) && !Files.exists(inbox.resolve(f)), f);
		// notes.xml holds a broadcast but must stay in the inbox.
		assertTrue(Files.exists(inbox.resolve("notes.xml")));
		assertFalse(Files.exists(processed.resolve("notes.xml")));
	}
}
