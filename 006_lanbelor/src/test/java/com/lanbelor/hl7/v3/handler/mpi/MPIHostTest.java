/*
 * Drives the MPI integration services of conf/mpi-host.xml end to end over SOAP 1.2. start() first
 * brings up an embedded HTTP server that records every request body per path and answers with an
 * AA acknowledgement, then two PixPdqStandIn instances, then the host, after writing the servers'
 * URLs into system properties. Tests send messages with post(), which fails on any non-200 status,
 * and read what the host forwarded with last(). All fields are static and shared by every test, so
 * feeds sent and servers closed in one test remain in effect for the others.
 */
package com.lanbelor.hl7.v3.handler.mpi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.hl7.v3.Soap12;
import com.lanbelor.standin.PixPdqStandIn;
import com.lanbelor.susi.host.SusiHost;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The MPI integration services of conf/mpi-host.xml; PIX/PDQ stand-ins as MPI and local PDQ supplier, a recording PIX backend. */
class MPIHostTest {
	/**
	 * Request bodies keyed by URI path (/mpi or /local), in arrival order; the JDK server's
	 * handler writes them on its own thread while the test thread reads, hence the concurrent
	 * collections.
	 */
	static final Map<String, List<String>> RECEIVED = new ConcurrentHashMap<>();
	static HttpServer pix;
	static PixPdqStandIn mpi;
	static PixPdqStandIn local;
	static SusiHost host;
	static String feed;
	static String query;

	@BeforeAll
	static void start() throws Throwable {
		// feed is a PRPA_IN201301UV02 add and query a PRPA_IN201305UV02; the tests derive the
		// other interactions by replacing the interaction number in the feed text.
		feed = Files.readString(Paths.get("src/test/resources/PRPA_IN201301UV02.xml"));
		query = Files.readString(Paths.get("src/test/resources/PRPA_IN201305UV02.xml"));
		// PIX managers (paths /mpi, /local): keep the requests, acknowledge with an attachment text
		pix = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The attachmentText echoes the request path, e.g. NOTE/mpi, so a later assertion can tell
		// which PIX manager's answer the host copied onward.
		pix.createContext("/", ex -> {
			RECEIVED.computeIfAbsent(ex.getRequestURI().getPath(), k -> new CopyOnWriteArrayList<>())
					.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			Soap12.answer(ex, "<MCCI_IN000002UV01 xmlns=\"urn:hl7-org:v3\"><id root=\"1.2.3.10\"/><attachmentText>NOTE" + ex.getRequestURI().getPath()
					+ "</attachmentText><acknowledgement><typeCode code=\"AA\"/></acknowledgement></MCCI_IN000002UV01>");
		});
		pix.start();
		mpi = new PixPdqStandIn(0, null);
		local = new PixPdqStandIn(0, null);
		// Set before SusiHost.start; the servers were bound to port 0, so their real ports are
		// only known at this point.
		System.setProperty("mpi.pix.url", "http://127.0.0.1:" + pix.getAddress().getPort() + "/mpi");
		System.setProperty("local.pix.url", "http://127.0.0.1:" + pix.getAddress().getPort() + "/local");
		System.setProperty("mpi.pdq.url", "http://127.0.0.1:" + mpi.port() + "/pdq");
		System.setProperty("local.pdq.url", "http://127.0.0.1:" + local.port() + "/pdq");
		host = SusiHost.start(Paths.get("conf/mpi-host.xml"), 0);
	}

	@AfterAll
	static void stop() {
		// host stays null when start() failed before SusiHost.start returned.
		if (host != null)
			host.close();
		pix.stop(0);
		mpi.close();
		local.close();
	}

	/**
	 * Puts the response body into the failure message, so a failed status shows the host's answer.
	 */
	static String post(String url, String action, String body) throws Exception {
		HttpResponse<String> rsp = Soap12.exchange(url, action, body);
		assertEquals(200, rsp.statusCode(), rsp.body());
		return rsp.body();
	}

	static String post(String service, String body) throws Exception {
		// Takes the SOAP action from the root element name: the body starts with '<' and a space
		// follows the tag, e.g. "<PRPA_IN201302UV02 xmlns=..." gives PRPA_IN201302UV02.
		String action = body.substring(1, body.indexOf(' '));
		return post("http://127.0.0.1:" + host.port() + "/" + service, action, body);
	}

	static String last(String path) {
		// get returns null for a path nothing has reached yet, so the call then throws instead of
		// returning.
		List<String> l = RECEIVED.get(path);
		return l.get(l.size() - 1);
	}

	@Test
	void extractionSendsTheMPIARequeryWithoutCommunityIdsAndCopiesItsAttachmentTextBack() throws Exception {
		String revise = feed.replace("201301", "201302").replace("<id root=\"1.2.3.4\" extension=\"PID1\"/>",
				"<id root=\"1.2.3.4\" extension=\"PID1\"/><id root=\"1.2.3.5\" extension=\"CPID1\"/>").replace("<birthTime value=\"19700101\"/>",
				"<birthTime value=\"19700101\"/><asOtherIDs classCode=\"PAT\"><id root=\"1.2.3.5\" extension=\"CPID2\"/></asOtherIDs>"
						+ "<asOtherIDs classCode=\"PAT\"><id root=\"1.2.3.6\" extension=\"OTHER1\"/></asOtherIDs>");
		post("mpiFeed", revise);
		String toMpi = last("/mpi");
		assertTrue(toMpi.contains("<reasonCode code=\"REQUERY\"/>") && toMpi.contains("PID1") && toMpi.contains("OTHER1"), toMpi);
		assertFalse(toMpi.contains("CPID1") || toMpi.contains("CPID2"), toMpi);
		assertTrue(toMpi.matches("(?s).*<id (?=[^>]*root=\"1.2.3.5\")(?=[^>]*extension=\"DO_NOT_CHANGE_THIS_ID\")(?=[^>]*updateMode=\"N\")[^>]*/>.*"), toMpi);
		// The MPI's answer text, tagged with its path, must have been copied into what the host
		// then sent to the local PIX manager.
		assertTrue(last("/local").contains("NOTE/mpi</attachmentText>"), last("/local"));

		// an insert gets no placeholder id; a query passes unchanged
		post("mpiFeed", feed.replace("<id root=\"1.2.3.4\" extension=\"PID1\"/>", "<id root=\"1.2.3.4\" extension=\"PID1\"/><id root=\"1.2.3.5\" extension=\"CPID1\"/>"));
		assertTrue(last("/mpi").contains("<reasonCode code=\"REQUERY\"/>") && !last("/mpi").contains("CPID1") && !last("/mpi").contains("DO_NOT_CHANGE"), last("/mpi"));
		post("mpiFeed", query);
		// The query's parameterList must reach the MPI unchanged.
		assertTrue(last("/mpi").contains(query.substring(query.indexOf("<parameterList>"), query.indexOf("</parameterList>"))), last("/mpi"));
		assertFalse(last("/mpi").contains("REQUERY") || last("/local").contains("attachmentText"), last("/local"));
	}

	@Test
	void fakeAcknowledgesFeedsFromTheRequest() throws Exception {
		for (String action : List.of("201301", "201302", "201304")) {
			String ack = post("mpiFake", feed.replace("201301", action));
			assertTrue(ack.contains("<MCCI_IN000002UV01") && ack.contains("<typeCode code=\"AA\"/>")
					&& ack.matches("(?s).*<targetMessage><id (?=[^>]*root=\"1.2.3.7\")(?=[^>]*extension=\"FEED1\").*"), ack);
		}
	}

	static String pdq(String parameters) throws Exception {
		// Replaces the whole parameterList of the query fixture; (?s) lets .* span lines, and the
		// greedy match runs to the last closing tag.
		return post("mpiPdq", query.replaceAll("(?s)<parameterList>.*</parameterList>", "<parameterList>" + parameters + "</parameterList>"));
	}

	/**
	 * Builds one livingSubjectName parameter; a null given name leaves out the given element.
	 */
	static String name(String family, String given) {
		return "<livingSubjectName><value>" + (given == null ? "" : "<given>" + given + "</given>") + "<family>" + family
				+ "</family></value><semanticsText>LivingSubject.name</semanticsText></livingSubjectName>";
	}

	@Test
	void pdqAsksTheMPIWhenTheLocalSupplierFindsNobody() throws Exception {
		// Registers PID1 with the MPI's PIX endpoint only, so the local supplier does not know the
		// patient yet.
		post("http://127.0.0.1:" + mpi.port() + "/pix", "PRPA_IN201301UV02", feed);
		String birth = "<livingSubjectBirthTime><value value=\"19700101\"/><semanticsText>LivingSubject.birthTime</semanticsText></livingSubjectBirthTime>";
		// strategy 1: the notified id only; 2: family name (and given names) with at least three characters before a wildcard; 3: exact given names and birth time
		List<String> queries = List.of(
				"<livingSubjectId><value root=\"1.2.3.4\" extension=\"PID1\"/><value root=\"9.9.9\" extension=\"X\"/><semanticsText>LivingSubject.id</semanticsText></livingSubjectId>" + name("Unknown", null),
				name("Jones", "J*"), birth + name("J*", "Jim"));
		// Query i must be answered OK with PID1 by strategy i + 1, and the response must say
		// which, e.g. "strategy # 2" for the second query.
		for (int i = 0; i < queries.size(); i++) {
			String rsp = pdq(queries.get(i));
			assertTrue(rsp.contains("<queryResponseCode code=\"OK\"/>") && rsp.contains("extension=\"PID1\"") && rsp.contains("strategy # " + (i + 1)), rsp);
		}

		// a local hit is kept
		post("http://127.0.0.1:" + local.port() + "/pix", "PRPA_IN201301UV02", feed.replace("PID1", "LOCAL1"));
		String rsp = pdq(name("Jones", null));
		assertTrue(rsp.contains("extension=\"LOCAL1\"") && !rsp.contains("PID1") && !rsp.contains("strategy"), rsp);

		// the MPI down: a warning, nobody found
		mpi.close();
		rsp = pdq(name("Smith", null));
		assertTrue(rsp.contains("The call to the MPI endpoint didn't succeed") && rsp.contains("typeCode=\"W\"")
				&& rsp.contains("<queryResponseCode code=\"NF\"/>"), rsp);
	}
}
