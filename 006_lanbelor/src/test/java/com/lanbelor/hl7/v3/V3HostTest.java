/*
 * Starts one host from conf/hl7v3-host.xml plus a small HttpServer that acts as the backend of the
 * queue service. Each test posts SOAP 1.2 requests to one of the host's services and checks the
 * answer. Some tests also check log lines of the com.lanbelor.translog logger, which CAPTURE
 * collects into LOG. The backend's URL is published as queue.target.url before the host starts.
 * LOG, QUEUE_POSTS and QUEUE_DELIVERED are filled on server or logging threads and read by the
 * tests. envelope is package-visible and is also used by V2BridgeHostTest.
 */
package com.lanbelor.hl7.v3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.susi.host.SusiHost;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The HL7 v3 services of conf/hl7v3-host.xml, served by the host on a free port. */
class V3HostTest {
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	/**
	 * Message text of every translog record, kept across all tests; assertions search it with
	 * anyMatch, so lines from earlier tests stay visible.
	 */
	private static final List<String> LOG = new CopyOnWriteArrayList<>();
	/**
	 * Keeps only the message text, not the level; flush and close have nothing to do.
	 */
	private static final Handler CAPTURE = new Handler() {
		@Override
		public void publish(LogRecord r) {
			LOG.add(r.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};
	private static SusiHost host;
	private static HttpServer queueTarget;
	/**
	 * Number of posts the queue backend has received; only the first is answered AE.
	 */
	private static final AtomicInteger QUEUE_POSTS = new AtomicInteger();
	/**
	 * Counted down once per backend post, so it opens on the second delivery: the AE answer
	 * followed by the retried post answered AA.
	 */
	private static final CountDownLatch QUEUE_DELIVERED = new CountDownLatch(2);
	private static String feed;
	private static String query;

	@BeforeAll
	static void start() throws Throwable {
		// The property and Level.ALL together let records of every level reach CAPTURE.
		System.setProperty("com.lanbelor.translog.level", "DEBUG");
		Logger log = Logger.getLogger("com.lanbelor.translog");
		log.setLevel(Level.ALL);
		log.addHandler(CAPTURE);
		feed = Files.readString(Paths.get("src/test/resources/PRPA_IN201301UV02.xml"));
		query = Files.readString(Paths.get("src/test/resources/PRPA_IN201305UV02.xml"));
		// backend of the queue: answers the first post with an error acknowledgement, then with AA
		queueTarget = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The request body is read fully before answering. The envelope gets a null msgId, so its
		// header stays empty.
		queueTarget.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			// incrementAndGet returns 1 only on the first post, which gets AE; the second and
			// every later post get AA.
			String code = QUEUE_POSTS.incrementAndGet() == 1 ? "AE" : "AA";
			byte[] b = envelope(null, "<MCCI_IN000002UV01 xmlns=\"urn:hl7-org:v3\"><acknowledgement><typeCode code=\"" + code
					+ "\"/></acknowledgement></MCCI_IN000002UV01>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
			// Counted down only after the answer is written and the exchange closed, so the latch
			// cannot open before the backend has replied.
			QUEUE_DELIVERED.countDown();
		});
		queueTarget.start();
		// The backend's port is known only after start(), and the host must start after this
		// property is set.
		System.setProperty("queue.target.url", "http://127.0.0.1:" + queueTarget.getAddress().getPort() + "/pix");
		host = SusiHost.start(Paths.get("conf/hl7v3-host.xml"), 0);
	}

	@AfterAll
	static void stop() {
		// host stays null if start() failed before SusiHost.start returned.
		if (host != null) {
			host.close();
		}
		queueTarget.stop(0);
		Logger.getLogger("com.lanbelor.translog").removeHandler(CAPTURE);
	}

	/**
	 * Builds a SOAP 1.2 envelope that declares the WS-Addressing namespace. A null msgId leaves
	 * the header empty; otherwise the header carries wsa:MessageID, which the tests expect back in
	 * the answers.
	 */
	static String envelope(String msgId, String body) {
		return "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">"
				+ "<env:Header>" + (msgId == null ? "" : "<wsa:MessageID>" + msgId + "</wsa:MessageID>") + "</env:Header>"
				+ "<env:Body>" + body + "</env:Body></env:Envelope>";
	}

	/**
	 * Each request gets the message id urn:uuid:rq-<service>, so every answer can be checked
	 * against its own request.
	 */
	static HttpResponse<String> post(String service, String action, String body) throws Exception {
		HttpRequest rq = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.port() + "/" + service))
				.header("Content-Type", "application/soap+xml; charset=utf-8; action=\"urn:hl7-org:v3:" + action + "\"")
				.POST(HttpRequest.BodyPublishers.ofString(envelope("urn:uuid:rq-" + service, body))).build();
		return HTTP.send(rq, HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void serviceStartsAnswersAliveAndStops() throws Throwable {
		// Relies on the start line logged while start() brought the host up.
		assertTrue(LOG.stream().anyMatch(l -> l.contains("pix is started")));
		HttpResponse<String> alive = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.port() + "/pix/alive")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, alive.statusCode());
		assertTrue(LOG.stream().anyMatch(l -> l.contains("received alive trigger for :pix")));
		// The mock service is stopped and then started again, so
		// fileBasedServerAnswersWithTheFileRelatedToTheRequest finds it running in any test order.
		host.service("mock").stop();
		assertTrue(LOG.stream().anyMatch(l -> l.contains("mock is stopped")));
		host.service("mock").start();
	}

	@Test
	void successHandlerAcknowledgesFeedAndAnswersQuery() throws Exception {
		HttpResponse<String> ack = post("pix", "PRPA_IN201301UV02", feed);
		assertEquals(200, ack.statusCode());
		assertTrue(ack.headers().firstValue("Content-Type").get().startsWith("application/soap+xml"));
		assertTrue(ack.body().contains("MCCI_IN000002UV01") && ack.body().contains("<typeCode code=\"AA\"/>"), ack.body());
		assertTrue(ack.body().contains("extension=\"FEED1\""), ack.body());
		// The acknowledgement must carry the request's message id set by post().
		assertTrue(ack.body().contains("urn:uuid:rq-pix"), ack.body());
		HttpResponse<String> rsp = post("pdq", "PRPA_IN201305UV02", query);
		assertTrue(rsp.body().contains("PRPA_IN201306UV02") && rsp.body().contains("<queryResponseCode code=\"OK\"/>"), rsp.body());
		assertTrue(rsp.body().contains("extension=\"Q1\""), rsp.body());
	}

	@Test
	void schemaValidationAnswersOneErrorDetailPerError() throws Exception {
		// Removing creationTime and statusCode gives two schema errors. The second replace only
		// works with the exact whitespace between statusCode and patientPerson in the resource
		// file.
		String broken = feed.replace("<creationTime value=\"20260101120000\"/>", "").replace("<statusCode code=\"active\"/>\n            <patientPerson", "<patientPerson");
		HttpResponse<String> rsp = post("pix", "PRPA_IN201301UV02", broken);
		assertTrue(rsp.body().contains("<typeCode code=\"AE\"/>"), rsp.body());
		// A split with limit -1 gives one more part than there are matches, so the count of
		// V3-SCHEMA-VALIDATION-FAILED is length minus 1; 2 means one detail per removed element.
		assertEquals(2, rsp.body().split("V3-SCHEMA-VALIDATION-FAILED", -1).length - 1, rsp.body());
	}

	@Test
	void schematronErrorStopsWarningPasses() throws Exception {
		// Without the name element the schematron check fails with NAME-MISSING and the answer is
		// AE.
		HttpResponse<String> nak = post("schematron", "PRPA_IN201301UV02", feed.replace("<name><given>Jim</given><family>Jones</family></name>", ""));
		assertTrue(nak.body().contains("<typeCode code=\"AE\"/>") && nak.body().contains("NAME-MISSING"), nak.body());
		// Without birthTime the schematron check only warns, and the feed is still acknowledged
		// AA.
		HttpResponse<String> ack = post("schematron", "PRPA_IN201301UV02", feed.replace("<birthTime value=\"19700101\"/>", ""));
		assertTrue(ack.body().contains("<typeCode code=\"AA\"/>"), ack.body());
	}

	@Test
	void fileBasedServerAnswersWithTheFileRelatedToTheRequest() throws Exception {
		// The mock answers with a file whose id extension is MOCK, and its RelatesTo must carry
		// this request's message id.
		HttpResponse<String> rsp = post("mock", "PRPA_IN201301UV02", feed);
		assertTrue(rsp.body().contains("extension=\"MOCK\""), rsp.body());
		assertTrue(rsp.body().contains("RelatesTo>urn:uuid:rq-mock<"), rsp.body());
	}

	@Test
	void gatewayReturnsTheBackendAnswerAndTakesTheErrorPathOnAnError() throws Exception {
		HttpResponse<String> ack = post("gateway", "PRPA_IN201301UV02", feed);
		assertTrue(ack.body().contains("<typeCode code=\"AA\"/>") && ack.body().contains("extension=\"FEED1\""), ack.body());
		// A feed without creationTime takes the error path, which answers AE with
		// V3-PROCESSING-FAILED.
		HttpResponse<String> nak = post("gateway", "PRPA_IN201301UV02", feed.replace("<creationTime value=\"20260101120000\"/>", ""));
		assertTrue(nak.body().contains("<typeCode code=\"AE\"/>") && nak.body().contains("V3-PROCESSING-FAILED"), nak.body());
	}

	@Test
	void localCommunityRoutesQueriesToPdqAndFeedsToPix() throws Exception {
		HttpResponse<String> rsp = post("community", "PRPA_IN201305UV02", query);
		assertTrue(rsp.body().contains("PRPA_IN201306UV02"), rsp.body());
		// The routing is seen only through the log line that names the chosen target for each
		// action.
		assertTrue(LOG.stream().anyMatch(l -> l.contains("'urn:hl7-org:v3:PRPA_IN201305UV02' is :pdqSupplier(")));
		HttpResponse<String> ack = post("community", "PRPA_IN201301UV02", feed);
		assertTrue(ack.body().contains("MCCI_IN000002UV01"), ack.body());
		assertTrue(LOG.stream().anyMatch(l -> l.contains("'urn:hl7-org:v3:PRPA_IN201301UV02' is :pixManager(")));
	}

	@Test
	void queueRetriesUntilTheBackendAccepts() throws Exception {
		// The feed is acknowledged AA at once, before the backend has accepted it.
		HttpResponse<String> ack = post("queue", "PRPA_IN201301UV02", feed);
		assertTrue(ack.body().contains("<typeCode code=\"AA\"/>"), ack.body());
		// Waits up to 10 seconds for both deliveries. The 600 ms pause then gives any further
		// retry time to arrive, so a count of exactly 2 shows that retries stop after the AA.
		assertTrue(QUEUE_DELIVERED.await(10, TimeUnit.SECONDS));
		Thread.sleep(600);
		assertEquals(2, QUEUE_POSTS.get());
	}

	@Test
	void protocolErrorsBecomeHl7ErrorsOthersSoapFaults() throws Exception {
		// A forward that fails comes back as an HL7 AE acknowledgement for FEED1.
		HttpResponse<String> nak = post("unreachable", "PRPA_IN201301UV02", feed);
		assertTrue(nak.body().contains("MCCI_IN000002UV01") && nak.body().contains("<typeCode code=\"AE\"/>"), nak.body());
		assertTrue(nak.body().contains("V3-PROCESSING-FAILED") && nak.body().contains("extension=\"FEED1\""), nak.body());
		HttpResponse<String> fault = post("unreachableFault", "PRPA_IN201301UV02", feed);
		// The unreachableFault service answers HTTP 500 with a SOAP fault instead of an
		// acknowledgement.
		assertEquals(500, fault.statusCode());
		// the forward error is not returnable: the fault carries the service's default info
		assertTrue(fault.body().contains("Fault>") && fault.body().contains("V3-PROCESSING-FAILED") && !fault.body().contains("MCCI"), fault.body());
	}
}
