/*
 * Checks that the host started from conf/audit-host.xml sends ATNA audits to a local
 * SyslogRepository over UDP, and checks the XML each audit carries. Setup copies translog messages
 * into LOG, points the audit client at the repository's port, reloads that configuration, starts
 * the host and consumes the audits sent at startup. Each test posts SOAP requests with post and
 * reads the audits they cause through next. The counter seen is shared across tests, so each test
 * must consume exactly the audits it triggers or later tests will parse the wrong messages.
 */
package com.lanbelor.hl7.v3.handler.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.audit.client.configuration.cs.AuditRepositoryClientConfiguration;
import com.lanbelor.codesystem.model.CS;
import com.lanbelor.hl7v3.audit.creator.ActorStartStopAuditCreator;
import com.lanbelor.hl7v3.messages.IHEActor;
import com.lanbelor.stubs.audit.SyslogRepository;
import com.lanbelor.susi.host.SusiHost;
import com.lanbelor.translog.log.msg.SLog;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** ATNA audits of the services of conf/audit-host.xml, as the syslog repository stand-in receives them. */
class HL7V3AuditHandlerTest {
	static final Logger TRANSLOG = Logger.getLogger("com.lanbelor.translog");
	/**
	 * Holds the message text of every record published to the translog logger, so tests can check
	 * which send errors were logged; the copy-on-write list lets tests read it while records are
	 * added.
	 */
	static final List<String> LOG = new CopyOnWriteArrayList<>();
	static SyslogRepository repository = new SyslogRepository();
	static SusiHost host;
	/**
	 * How many repository messages next has already handed out, which is also the index of the
	 * first unread one; tests that expect no audit compare the repository's count with it.
	 */
	static int seen;
	static String feed, query;
	/**
	 * The audits consumed during setup, before any request is posted; they are checked once, in
	 * actorStartAuditsAreSentAtLoad.
	 */
	static List<Element> started;

	@BeforeAll
	static void start() throws Throwable {
		// Only publish does any work; flush and close have nothing to release because the messages
		// live in LOG.
		TRANSLOG.addHandler(new Handler() {
			public void publish(LogRecord r) {
				LOG.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		// The UDP port the repository returns is published as a system property before the client
		// configuration is read, so audits go to this repository.
		System.setProperty("audit.repository.udpport", String.valueOf(repository.startUdp(0)));
		System.setProperty("susi.cs.dir", "conf");
		// this port also when another test of the JVM loaded the settings first
		AuditRepositoryClientConfiguration.getInstance();
		CS.forName("AuditRepositoryClientConfig").reload();
		feed = Files.readString(Paths.get("src/test/resources/PRPA_IN201301UV02.xml"));
		query = Files.readString(Paths.get("src/test/resources/PRPA_IN201305UV02.xml"));
		// Port 0 lets the host choose its port; post reads it back through host.port().
		host = SusiHost.start(Paths.get("conf/audit-host.xml"), 0);
		// Taking these twelve audits now means seen starts after them, and the first audit a test
		// reads is one its own request caused.
		started = next(12);
	}

	@AfterAll
	static void stop() throws Exception {
		host.close();
		repository.close();
	}

	/**
	 * Wraps body in a SOAP envelope with WS-Addressing and a SAML assertion, then posts it to the
	 * host's service path. soap11 selects the envelope namespace and how the action is sent: in a
	 * SOAPAction header for 1.1, or as the action parameter of the content type for 1.2. For
	 * example, action PRPA_IN201301UV02 becomes urn:hl7-org:v3:PRPA_IN201301UV02. The ReplyTo
	 * address, the To address and the SAML subject are what the audits later show as participant
	 * UserIDs.
	 */
	static HttpResponse<String> post(String service, String action, String body, boolean soap11) throws Exception {
		String ns = soap11 ? "http://schemas.xmlsoap.org/soap/envelope/" : "http://www.w3.org/2003/05/soap-envelope";
		String envelope = "<env:Envelope xmlns:env=\"" + ns + "\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\"><env:Header>"
				+ "<wsa:MessageID>urn:uuid:rq</wsa:MessageID><wsa:To>http://127.0.0.1/" + service + "</wsa:To>"
				+ "<wsa:ReplyTo><wsa:Address>http://client.example/rsp</wsa:Address></wsa:ReplyTo>"
				+ "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
				+ "<saml2:Assertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"a1\" Version=\"2.0\">"
				+ "<saml2:Issuer>idp.example</saml2:Issuer><saml2:Subject><saml2:NameID>jdoe</saml2:NameID></saml2:Subject>"
				+ "<saml2:AttributeStatement><saml2:Attribute Name=\"urn:oasis:names:tc:xspa:1.0:subject:subject-id\">"
				+ "<saml2:AttributeValue>John Doe</saml2:AttributeValue></saml2:Attribute></saml2:AttributeStatement>"
				+ "</saml2:Assertion></wsse:Security></env:Header><env:Body>" + body + "</env:Body></env:Envelope>";
		HttpRequest.Builder rq = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.port() + "/" + service));
		rq = soap11 ? rq.header("Content-Type", "text/xml; charset=utf-8").header("SOAPAction", "urn:hl7-org:v3:" + action)
				: rq.header("Content-Type", "application/soap+xml; charset=utf-8; action=\"urn:hl7-org:v3:" + action + "\"");
		return HttpClient.newHttpClient().send(rq.POST(HttpRequest.BodyPublishers.ofString(envelope)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** The next count audits the repository received. */
	static List<Element> next(int count) throws Exception {
		// Waits up to five seconds until the repository has received seen + count messages in
		// total; the list it returns holds every message received so far, not only the new ones.
		List<String> got = repository.awaitMessages(seen + count, 5000);
		assertTrue(got.size() >= seen + count, got.toString());
		List<Element> audits = new ArrayList<>();
		// Slices out only the unread messages. With seen = 12 and count = 1 this is message index
		// 12, and any extra messages stay for the next call.
		for (String m : got.subList(seen, seen + count)) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newDefaultInstance();
			audits.add(dbf.newDocumentBuilder().parse(new ByteArrayInputStream(SyslogRepository.msg(m).getBytes(StandardCharsets.UTF_8)))
					.getDocumentElement());
		}
		// Advances the shared cursor only after every message has parsed.
		seen += count;
		return audits;
	}

	/** The value of an attribute of each element of that name in the audit. */
	static List<String> values(Element audit, String element, String attribute) {
		List<String> values = new ArrayList<>();
		// getElementsByTagName searches all descendants in document order, so the list keeps that
		// order; no match gives an empty list, printed as "[]".
		NodeList nl = audit.getElementsByTagName(element);
		for (int i = 0; i < nl.getLength(); i++) {
			values.add(((Element) nl.item(i)).getAttribute(attribute));
		}
		return values;
	}

	/**
	 * Decodes the Base64 text of the first ParticipantObjectQuery back into the request XML the
	 * audit recorded.
	 */
	static String query(Element audit) {
		return new String(Base64.getDecoder().decode(audit.getElementsByTagName("ParticipantObjectQuery").item(0).getTextContent()),
				StandardCharsets.UTF_8);
	}

	@Test
	void actorStartAuditsAreSentAtLoad() throws Exception {
		List<String> applications = new ArrayList<>();
		for (Element audit : started) {
			// Every startup audit must carry only the event type 110120.
			assertEquals("[110120]", values(audit, "EventTypeCode", "csd-code").toString());
			applications.addAll(values(audit, "ActiveParticipant", "UserID"));
		}
		for (IHEActor actor : IHEActor.values()) {
			// Across all startup audits, each actor name must occur exactly four times among the
			// participant UserIDs.
			assertEquals(4, applications.stream().filter(actor.actorName::equals).count(), applications.toString());
		}
	}

	@Test
	void feedAndMergeGivePatientRecordAudits() throws Exception {
		assertTrue(post("pix", "PRPA_IN201301UV02", feed, false).body().contains("<typeCode code=\"AA\"/>"));
		Element add = next(1).get(0);
		assertEquals("[ITI-44]", values(add, "EventTypeCode", "csd-code").toString());
		assertEquals("[C]", values(add, "EventIdentification", "EventActionCode").toString());
		assertEquals("[PID1^^^&1.2.3.4&ISO]", values(add, "ParticipantObjectIdentification", "ParticipantObjectID").toString());
		// The expected order is the ReplyTo address, then the wsa:To address, then the SAML
		// subject-id followed by NameID@Issuer.
		assertEquals("[http://client.example/rsp, http://127.0.0.1/pix, John Doe<jdoe@idp.example>]",
				values(add, "ActiveParticipant", "UserID").toString());
		assertEquals("127.0.0.1", values(add, "ActiveParticipant", "NetworkAccessPointID").get(0));

		// Turns the feed into a merge by renaming the interaction from 201301 to 201304 and adding
		// a replacementOf with the obsolete id OLD1. This should yield two audits: U for the
		// surviving PID1 and D for OLD1.
		String merge = feed.replace("201301", "201304").replace("</registrationEvent>", "<replacementOf typeCode=\"RPLC\">"
				+ "<priorRegistration classCode=\"REG\" moodCode=\"EVN\"><statusCode code=\"obsolete\"/><subject1 typeCode=\"SBJ\">"
				+ "<priorRegisteredRole classCode=\"PAT\"><id root=\"1.2.3.4\" extension=\"OLD1\"/></priorRegisteredRole></subject1>"
				+ "</priorRegistration></replacementOf></registrationEvent>");
		assertTrue(post("pix", "PRPA_IN201304UV02", merge, false).body().contains("<typeCode code=\"AA\"/>"));
		List<Element> merged = next(2);
		assertEquals("[U]", values(merged.get(0), "EventIdentification", "EventActionCode").toString());
		assertEquals("[PID1^^^&1.2.3.4&ISO]", values(merged.get(0), "ParticipantObjectIdentification", "ParticipantObjectID").toString());
		assertEquals("[D]", values(merged.get(1), "EventIdentification", "EventActionCode").toString());
		assertEquals("[OLD1^^^&1.2.3.4&ISO]", values(merged.get(1), "ParticipantObjectIdentification", "ParticipantObjectID").toString());
	}

	@Test
	void queriesGiveQueryAuditsCarryingTheQuery() throws Exception {
		// The response is not checked here; only the audit matters, and its ParticipantObjectQuery
		// must contain the original query parameters.
		post("pdq", "PRPA_IN201305UV02", query, false);
		Element pdq = next(1).get(0);
		assertEquals("[110112]", values(pdq, "EventID", "csd-code").toString());
		assertEquals("[ITI-47]", values(pdq, "EventTypeCode", "csd-code").toString());
		assertTrue(query(pdq).contains("<family>Jones</family>"), query(pdq));

		// Renames the interaction to 201309 and replaces the name parameter with a patient
		// identifier parameter, so the same resource serves as a PIX query.
		String pixQuery = query.replace("201305", "201309").replaceAll("<livingSubjectName>.*</livingSubjectName>",
				"<patientIdentifier><value root=\"1.2.3.4\" extension=\"PID1\"/><semanticsText>Patient.Id</semanticsText></patientIdentifier>");
		post("pix", "PRPA_IN201309UV02", pixQuery, false);
		Element pix = next(1).get(0);
		assertEquals("[ITI-45]", values(pix, "EventTypeCode", "csd-code").toString());
		assertEquals("[PID1^^^&1.2.3.4&ISO, 1.2.3.7^Q1]", values(pix, "ParticipantObjectIdentification", "ParticipantObjectID").toString());
		assertTrue(query(pix).contains("extension=\"PID1\""), query(pix));

		// Same body as the PDQ query, but the action suffix sends it to the xcpd service, whose
		// audit must name ITI-55.
		post("xcpd", "PRPA_IN201305UV02:CrossGatewayPatientDiscovery", query, false);
		Element xcpd = next(1).get(0);
		assertEquals("[ITI-55]", values(xcpd, "EventTypeCode", "csd-code").toString());
		assertEquals("[XC1^^^&1.2.3.999&ISO, 1.2.3.7^Q1]", values(xcpd, "ParticipantObjectIdentification", "ParticipantObjectID").toString());
	}

	@Test
	void anErrorAcknowledgementIsNotAudited() throws Exception {
		// Dropping creationTime makes the gateway answer with AE; the valid feed that follows must
		// then cause the only audit.
		String invalid = feed.replace("<creationTime value=\"20260101120000\"/>", "");
		assertTrue(post("gateway", "PRPA_IN201301UV02", invalid, false).body().contains("<typeCode code=\"AE\"/>"));
		assertTrue(post("gateway", "PRPA_IN201301UV02", feed, false).body().contains("<typeCode code=\"AA\"/>"));
		// Element 1 of the UserIDs is the wsa:To address, which shows the audit belongs to the
		// gateway request.
		assertEquals("[http://127.0.0.1/gateway]", values(next(1).get(0), "ActiveParticipant", "UserID").subList(1, 2).toString());
		// A 300 ms wait that still ends at seen proves that no second audit arrived, so the AE
		// exchange was not audited.
		assertEquals(seen, repository.awaitMessages(seen + 1, 300).size());
	}

	@Test
	void anUnreadableRequestFailsTheTransactionOnlyWhenConfigured() throws Exception {
		// Sent as SOAP 1.1; the pix service answers with a V3-ATNA-CLIENT error, while pdq answers
		// normally and only logs the failed send.
		HttpResponse<String> failed = post("pix", "PRPA_IN201301UV02", feed, true);
		assertTrue(failed.body().contains("V3-ATNA-CLIENT"), failed.body());
		HttpResponse<String> answered = post("pdq", "PRPA_IN201305UV02", query, true);
		assertTrue(answered.body().contains("<queryResponseCode code=\"OK\"/>"), answered.body());
		assertTrue(LOG.stream().anyMatch(l -> l.contains("An error happened when sending the Audit!")));
		// Neither SOAP 1.1 request may produce an audit.
		assertEquals(seen, repository.awaitMessages(seen + 1, 300).size());
	}

	@Test
	void auditCommandPassesSendErrorsOnOnlyWhenConfigured() throws Exception {
		SLog stl = new SLog(STLType.Backend, STLDevice.SGW, STLActor.MPI, new STLActorInstance("test"), STLAction.Action_Transaction);
		// Switches the client to TLS on the port SyslogRepository.freePort gives. The test starts
		// no listener there, so every send in this test fails.
		System.setProperty("audit.repository.tls", "true");
		System.setProperty("audit.repository.tcpsport", String.valueOf(SyslogRepository.freePort()));
		try {
			// The same failing send runs with throw set to true and then to false. The error
			// message must be logged only in the first case.
			for (String throwing : new String[] { "true", "false" }) {
				System.setProperty("audit.repository.throw", throwing);
				CS.forName("AuditRepositoryClientConfig").reload();
				// Clears earlier records so that only this round's messages decide the assertion.
				LOG.clear();
				new AuditCommand(stl, new ActorStartStopAuditCreator(false, "test", IHEActor.PDS)).audit(0);
				assertEquals(throwing.equals("true"), LOG.stream().anyMatch(l -> l.contains("An Error occured when sending Audits")), LOG.toString());
			}
		} finally {
			// Resets the TLS and throw settings and reloads the configuration, so later tests send
			// over UDP again.
			System.clearProperty("audit.repository.tls");
			System.clearProperty("audit.repository.throw");
			CS.forName("AuditRepositoryClientConfig").reload();
		}
	}
}
