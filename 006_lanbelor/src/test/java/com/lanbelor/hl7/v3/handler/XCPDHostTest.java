package com.lanbelor.hl7.v3.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.lanbelor.hl7.v3.Soap12.exchange;
import static com.lanbelor.hl7.v3.Soap12.post;

import com.lanbelor.audit.client.configuration.cs.AuditRepositoryClientConfiguration;
import com.lanbelor.codesystem.model.CS;
import com.lanbelor.standin.PixPdqStandIn;
import com.lanbelor.stubs.audit.SyslogRepository;
import com.lanbelor.susi.host.SusiHost;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The XCPD initiating gateway of conf/xcpd-host.xml over two community stand-ins and one community that is down; its answer
 * goes to the pix service of conf/hl7v3-host.xml (HL7V3SchemaValidationHandler in front).
 */
class XCPDHostTest {
	static final Logger TRANSLOG = Logger.getLogger("com.lanbelor.translog");
	static final List<String> WARNINGS = new CopyOnWriteArrayList<>();
	static final Handler CAPTURE = new Handler() {
		@Override
		public void publish(LogRecord r) {
			WARNINGS.add(r.getLevel() + " " + r.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};
	static PixPdqStandIn communityA;
	static PixPdqStandIn communityB;
	static SusiHost host;
	static SusiHost validator;
	static SyslogRepository auditRepository;

	@BeforeAll
	static void start() throws Throwable {
		TRANSLOG.addHandler(CAPTURE);
		communityA = new PixPdqStandIn(0, "urn:oid:1.2.3.100");
		communityB = new PixPdqStandIn(0, "urn:oid:1.2.3.200");
		String feed = Files.readString(Paths.get("src/test/resources/PRPA_IN201301UV02.xml"));
		post("http://127.0.0.1:" + communityA.port() + "/", "PRPA_IN201301UV02", feed.replace("extension=\"PID1\"", "extension=\"IN-A\""));
		post("http://127.0.0.1:" + communityB.port() + "/", "PRPA_IN201301UV02", feed.replace("root=\"1.2.3.4\" extension=\"PID1\"", "root=\"1.2.3.5\" extension=\"IN-B\""));
		post("http://127.0.0.1:" + communityB.port() + "/", "PRPA_IN201301UV02", feed.replace("extension=\"PID1\"", "extension=\"OTHER\"").replace("Jones", "Smith"));
		System.setProperty("xcpd.communityA.url", "http://127.0.0.1:" + communityA.port() + "/xcpd");
		System.setProperty("xcpd.communityB.url", "http://127.0.0.1:" + communityB.port() + "/xcpd");
		// audits go to the repository of conf/AuditRepositoryClientConfig.xml
		auditRepository = new SyslogRepository();
		System.setProperty("audit.repository.udpport", Integer.toString(auditRepository.startUdp(0)));
		System.setProperty("xcpd.auditEnabled", "true");
		System.setProperty("susi.cs.dir", "conf");
		// the settings class registers its element first; a reload takes this port if another test loaded the settings
		AuditRepositoryClientConfiguration.getInstance();
		CS.forName("AuditRepositoryClientConfig").reload();
		host = SusiHost.start(Paths.get("conf/xcpd-host.xml"), 0);
		validator = SusiHost.start(Paths.get("conf/hl7v3-host.xml"), 0);
	}

	@AfterAll
	static void stop() throws Exception {
		if (host != null)
			host.close();
		if (validator != null)
			validator.close();
		communityA.close();
		communityB.close();
		auditRepository.close();
		TRANSLOG.removeHandler(CAPTURE);
	}

	@Test
	void queryMergesThePatientsOfTheCommunitiesSkipsOneThatIsDownAndAuditsEachQuery() throws Exception {
		// the receiver is the responding gateway's device of its home community (set per community)
		String query = Files.readString(Paths.get("src/test/resources/PRPA_IN201305UV02.xml")).replace("<id root=\"1.2.3.8\"/></device></receiver>",
				"<id root=\"1.2.3.8\"/><asAgent classCode=\"AGNT\"><representedOrganization classCode=\"ORG\" determinerCode=\"INSTANCE\">"
						+ "<id root=\"1.2.3.8\"/></representedOrganization></asAgent></device></receiver>");
		String rsp = post("http://127.0.0.1:" + host.port() + "/xcpd", "PRPA_IN201305UV02:CrossGatewayPatientDiscovery", query);
		assertTrue(rsp.contains("PRPA_IN201306UV02") && rsp.contains("<queryResponseCode code=\"OK\"/>") && rsp.contains("extension=\"Q1\""), rsp);
		// each patient under the home community it comes from
		assertTrue(rsp.matches("(?s).*extension=\"IN-A\".*root=\"1.2.3.100\".*extension=\"IN-B\".*root=\"1.2.3.200\".*"), rsp);
		assertTrue(!rsp.contains("OTHER") && !rsp.contains("1.2.3.300"), rsp);
		assertTrue(WARNINGS.stream().anyMatch(w -> w.startsWith("WARN") && w.contains("urn:oid:1.2.3.300")), WARNINGS.toString());
		// the answer passes the schema validation and goes on unanswered (202)
		HttpResponse<String> check = exchange("http://127.0.0.1:" + validator.port() + "/pix", "PRPA_IN201306UV02",
				rsp.substring(rsp.indexOf("<PRPA_IN201306UV02"), rsp.indexOf("</env:Body>")));
		assertEquals(202, check.statusCode(), check.body());
		// one ITI-55 Query audit per community that answered, from the handler as audit source
		List<String> audits = auditRepository.awaitMessages(2, 5000);
		assertEquals(2, audits.size(), audits.toString());
		assertTrue(audits.stream().allMatch(a -> a.contains("ITI-55") && a.contains("AuditSourceID=\"xcpd\"")), audits.toString());
		assertTrue(audits.stream().anyMatch(a -> a.contains("IN-A")) && audits.stream().anyMatch(a -> a.contains("IN-B")), audits.toString());
	}
}
