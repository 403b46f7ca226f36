/*
 * Runs two hosts. The first comes from conf/patient-host.xml with the sourceRevise service added,
 * and its handlers reach PIX/PDQ through a proxy HttpServer. The second is a validator started
 * from conf/hl7v3-host.xml. The proxy forwards each request unchanged to the validator's pix
 * service, collecting the location of every reported schema error, then to PixPdqStandIn, whose
 * answer it returns. The PixPdqStandIn subclass records every request it gets into RECEIVED. Tests
 * seed patients with store, call a service, then check the answer, RECEIVED and SCHEMA_ERRORS,
 * clearing the shared lists where they compare exact contents.
 */
package com.lanbelor.hl7.v3.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.hl7.v3.Soap12;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.standin.PixPdqStandIn;
import com.lanbelor.susi.host.SusiHost;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * PatientExists, GenericPatientExists and PatientUpdate of conf/patient-host.xml against the PIX/PDQ stand-in; each request,
 * as sent, is also checked by the pix service of conf/hl7v3-host.xml (HL7V3SchemaValidationHandler in front).
 */
class PatientHostTest {
	/** The requests the stand-in got: root element name, and for a revise its reason code and family name. */
	private static final List<String> RECEIVED = new CopyOnWriteArrayList<>();
	/** The locations of the schema errors the pix service answered for them. */
	private static final List<String> SCHEMA_ERRORS = new CopyOnWriteArrayList<>();
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private static PixPdqStandIn pixPdq;
	/**
	 * Sits between the host's clients and PixPdqStandIn; its port becomes pixpdq.url.
	 */
	private static HttpServer proxy;
	private static SusiHost host;
	private static SusiHost validator;
	private static String feed;
	/** patientRevise with the feed's patient's first id, as CX, from the resolver and source domain 1.2.3.4 only. */
	private static final String SOURCE_REVISE = "<V3Service key=\"sourceRevise\"><Handler key=\"update\" class=\"com.lanbelor.hl7.v3.handler.PatientUpdateHandler\">"
			+ "<PixV3ClientResource key=\"pixClient\"><WSE key=\"endpoint\" url=\"${pixpdq.url}\"/></PixV3ClientResource>"
			+ "<SusiValuesResolver key=\"patientIdentifierResolver\" xpath=\"concat(//hl7v3:patient/hl7v3:id/@extension, '^^^&amp;', //hl7v3:patient/hl7v3:id/@root)\"/>"
			+ "<Domains key=\"sourceDomains\"><Domain key=\"source\" domain=\"1.2.3.4\"/></Domains></Handler></V3Service>";

	@BeforeAll
	static void start() throws Throwable {
		feed = Files.readString(Paths.get("src/test/resources/PRPA_IN201301UV02.xml"));
		pixPdq = new PixPdqStandIn(0, null) {
			@Override
			protected synchronized Message answer(Message rq) throws Exception {
				// The request is parsed into a DOM to read its root name, the code of the first
				// reasonCode and the first family name. Each part is added with a leading space
				// only when found, for example "PRPA_IN201302UV02 OVERLAY Revise".
				Element e = MessageMarshaller.toDocument(rq).getDocumentElement();
				String reason = e.getElementsByTagNameNS("urn:hl7-org:v3", "reasonCode").getLength() > 0
						? " " + ((Element) e.getElementsByTagNameNS("urn:hl7-org:v3", "reasonCode").item(0)).getAttribute("code") : "";
				String family = e.getElementsByTagNameNS("urn:hl7-org:v3", "family").getLength() > 0
						? " " + e.getElementsByTagNameNS("urn:hl7-org:v3", "family").item(0).getTextContent() : "";
				RECEIVED.add(e.getLocalName() + reason + family);
				// The request is recorded before the base class answers, so it is listed even if
				// answering throws.
				return super.answer(rq);
			}
		};
		// each request as the clients send it goes to the validating pix service, then on to the stand-in
		proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The Content-Type, with its action parameter, is passed on as sent, so both downstream
		// services see the same request.
		proxy.createContext("/", ex -> {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] rq = ex.getRequestBody().readAllBytes();
			// Each location element in the validator's answer counts as one schema error; the
			// validator's answer itself never reaches the client.
			Matcher errors = Pattern.compile("<location>([^<]*)</location>").matcher(send("http://127.0.0.1:" + validator.port() + "/pix", type, rq));
			while (errors.find())
				SCHEMA_ERRORS.add(errors.group(1));
			// The client gets PixPdqStandIn's answer, always with HTTP 200 and the request's
			// Content-Type.
			byte[] rsp = send("http://127.0.0.1:" + pixPdq.port() + "/", type, rq).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, rsp.length);
			ex.getResponseBody().write(rsp);
			ex.close();
		});
		proxy.start();
		// The validator must be running before requests flow; the proxy looks up validator.port()
		// for each request.
		validator = SusiHost.start(Paths.get("conf/hl7v3-host.xml"), 0);
		// Set before the patient host starts so that ${pixpdq.url}, also used in SOURCE_REVISE,
		// resolves to the proxy.
		System.setProperty("pixpdq.url", "http://127.0.0.1:" + proxy.getAddress().getPort() + "/pixpdq");
		// A temporary copy of conf/patient-host.xml gets SOURCE_REVISE inserted before the closing
		// SusiCfg tag, which adds the service without changing the file.
		Path conf = Files.createTempFile("patient-host", ".xml");
		conf.toFile().deleteOnExit();
		Files.writeString(conf, Files.readString(Paths.get("conf/patient-host.xml")).replace("</SusiCfg>", SOURCE_REVISE + "</SusiCfg>"));
		host = SusiHost.start(conf, 0);
	}

	@AfterAll
	static void stop() {
		host.close();
		validator.close();
		proxy.stop(0);
		pixPdq.close();
		System.clearProperty("pixpdq.url");
	}

	/** The test feed with other patient ids, given and family name, birth time and gender (null: none). */
	private static String feed(String ids, String given, String family, String birthTime, String gender) {
		// Each replace matches exact text of the resource: the single id PID1, the name element
		// and the birth time string. Text that does not match is left unchanged.
		return feed.replace("<id root=\"1.2.3.4\" extension=\"PID1\"/>", ids)
				.replace("<given>Jim</given><family>Jones</family></name>", "<given>" + given + "</given><family>" + family + "</family></name>"
						+ (gender == null ? "" : "<administrativeGenderCode code=\"" + gender + "\"/>"))
				.replace("19700101", birthTime);
	}

	/**
	 * Every call through post uses the feed action PRPA_IN201301UV02.
	 */
	private static String post(String url, String body) throws Exception {
		return Soap12.post(url, "PRPA_IN201301UV02", body);
	}

	private static String service(String key, String body) throws Exception {
		return post("http://127.0.0.1:" + host.port() + "/" + key, body);
	}

	/**
	 * Forwards raw bytes with the given Content-Type. InterruptedException is wrapped because the
	 * HttpHandler lambda may only throw IOException.
	 */
	private static String send(String url, String type, byte[] body) throws IOException {
		try {
			return HTTP.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
					HttpResponse.BodyHandlers.ofString()).body();
		}
		catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Seeds PixPdqStandIn directly, not through the proxy, so seeding adds nothing to
	 * SCHEMA_ERRORS but does appear in RECEIVED.
	 */
	private static void store(String body) throws Exception {
		assertTrue(post("http://127.0.0.1:" + pixPdq.port() + "/", body).contains("<typeCode code=\"AA\"/>"));
	}

	@Test
	void patientExistsPassesAKnownKvnrAndBirthTimeElseNoPatientFound() throws Exception {
		String kvnr = "<id root=\"1.2.276.0.76.4.8\" extension=\"A123456789\"/>";
		store(feed(kvnr, "Karl", "Kvnr", "19610203", null));
		// Same id and birth time as the stored record gives AA; the next request changes only the
		// birth year and gets AE with NO_PATIENT_FOUND.
		assertTrue(service("patientExists", feed(kvnr, "Karl", "Kvnr", "19610203", null)).contains("<typeCode code=\"AA\"/>"));
		String none = service("patientExists", feed(kvnr, "Karl", "Kvnr", "19620203", null));
		assertTrue(none.contains("<typeCode code=\"AE\"/>") && none.contains("NO_PATIENT_FOUND") && none.contains("No Patient Found"), none);
		// No request sent by patientExists failed the schema.
		assertEquals(List.of(), SCHEMA_ERRORS);
	}

	@Test
	void genericPatientExistsFindsByFilterAndFailsOnTwoIdsOfAUniqueDomain() throws Exception {
		store(feed("<id root=\"1.2.3.4\" extension=\"TWIN1\"/><id root=\"1.2.3.5\" extension=\"INS1\"/>", "Ann", "Twin", "19900505", "F"));
		store(feed("<id root=\"1.2.3.4\" extension=\"TWIN2\"/><id root=\"1.2.3.5\" extension=\"INS2\"/>", "Ann", "Twin", "19900505", "F"));
		assertTrue(service("genericPatientExists", feed("<id root=\"1.2.3.4\" extension=\"TWIN1\"/>", "Ann", "Twin", "19900505", "F"))
				.contains("<typeCode code=\"AA\"/>"));
		// the same demographics without an id of 1.2.3.4 find both
		String conflict = service("genericPatientExists", feed("<id root=\"9.9\" extension=\"X\"/>", "Ann", "Twin", "19900505", "F"));
		assertTrue(conflict.contains("NO_PATIENT_FOUND") && conflict.contains("Only One ID is allowed for domain 1.2.3.5"), conflict);
		// Only the gender differs from the stored record, and no patient is found.
		String wrongGender = service("genericPatientExists", feed("<id root=\"1.2.3.4\" extension=\"TWIN1\"/>", "Ann", "Twin", "19900505", "M"));
		assertTrue(wrongGender.contains("No Patient Found"), wrongGender);
		assertEquals(List.of(), SCHEMA_ERRORS);
	}

	@Test
	void patientUpdateRevisesThePatientFetchedByPdqAndFailsOnANak() throws Exception {
		store(feed("<id root=\"1.2.3.4\" extension=\"REV1\"/>", "Rita", "Revise", "19800101", "F"));
		// Cleared after store so that only the handler's own requests are compared.
		RECEIVED.clear();
		// the feed's demographics are not sent: the PDQ supplier's record is
		assertTrue(service("patientUpdate", feed("<id root=\"1.2.3.4\" extension=\"REV1\"/>", "Rita", "Other", "19800101", "F"))
				.contains("<typeCode code=\"AA\"/>"));
		// The handler sends a PDQ query first, then a revise with reason OVERLAY that carries the
		// stored family name rather than the request's Other.
		assertEquals(List.of("PRPA_IN201305UV02", "PRPA_IN201302UV02 OVERLAY Revise"), RECEIVED);
		// a revise of an unknown patient is refused by the PIX manager
		String nak = service("patientRevise", feed("<id root=\"1.2.3.4\" extension=\"UNKNOWN\"/>", "Una", "Known", "19800101", null));
		// The refusal must be an AE carrying the handler's text "Unable to update Patient".
		assertTrue(nak.contains("<typeCode code=\"AE\"/>") && nak.contains("Unable to update Patient"), nak);
		// both revises pass the schema but for the name the record of ids only (PatientUpdateHandler without pdqClient) lacks
		assertEquals(List.of("/hl7:PRPA_IN201302UV02[1]/hl7:controlActProcess[1]/hl7:subject[1]/hl7:registrationEvent[1]/hl7:subject1[1]"
				+ "/hl7:patient[1]/hl7:patientPerson[1]"), SCHEMA_ERRORS);
		// Cleared because this test leaves one expected entry in the shared list.
		SCHEMA_ERRORS.clear();
	}

	@Test
	void patientUpdateWithoutAnIdentifierOfASourceDomainIsRefusedBeforeAnythingIsSent() throws Exception {
		RECEIVED.clear();
		String foreign = service("sourceRevise", feed("<id root=\"9.9.9\" extension=\"F1\"/>", "Fred", "Foreign", "19800101", null));
		assertTrue(foreign.contains("V3-PATIENT-IDENTIFIER-IS-NULL"), foreign);
		// A PDQ query posted to patientRevise must get the same error.
		String query = Soap12.post("http://127.0.0.1:" + host.port() + "/patientRevise", "PRPA_IN201305UV02",
				Files.readString(Paths.get("src/test/resources/PRPA_IN201305UV02.xml")));
		assertTrue(query.contains("V3-PATIENT-IDENTIFIER-IS-NULL"), query);
		// An empty RECEIVED shows that neither refused request reached PixPdqStandIn.
		assertEquals(List.of(), RECEIVED);
	}
}
