/*
 * Drives AuditTrail end to end against a local syslog repository, using a patient audit built from
 * the Audit helpers. The audit goes out over UDP, over TLS with XML signing, through the disruptor
 * with an error handler, and into the SQLite queue while the repository is down. Each test gets a
 * fresh TestConf with its own queue file, and all tests share one key store made once for the
 * class. The repository is closed after every test, and the last test works on AuditDBSQLite
 * directly.
 */
package com.lanbelor.audit.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.audit.client.conc.AuditExceptionHandler;
import com.lanbelor.audit.client.sender.AuditDBSQLite;
import com.lanbelor.audit.client.sender.AuditInfo;
import com.lanbelor.audit.dicomsupp95.Audit;
import com.lanbelor.audit.transition.ActiveParticipantList;
import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.stubs.audit.SyslogRepository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class AuditTrailTest {

	@TempDir
	static Path dir;

	static String keystore;

	TestConf conf;

	/**
	 * Each test starts its own UDP or TLS listener on this repository, and tearDown closes it.
	 */
	SyslogRepository repository = new SyslogRepository();

	/** A patient record audit message, built with the AuditTrails helpers. */
	static class PatientAudit extends Audit {
		Document build() {
			AuditMessageType msg = createAudit();
			msg.setEventIdentification(createEvent(0, "110110", "DCM", "R", "Patient Record", "ITI-44",
					"Patient Identity Feed", "IHE Transactions", new DateTime(), null, null, null));
			ActiveParticipantList participants = new ActiveParticipantList();
			participants.add(createActiveParticipant(null, true, "127.0.0.1", null, true, "client", null));
			msg.setActiveParticipants(participants);
			msg.setAuditSourceIdentification(createAuditSourceIdentification("source", "site", "4"));
			return getXML().getOwnerDocument();
		}
	}

	@BeforeAll
	static void keys() throws Exception {
		keystore = TestConf.makeKeystore(dir);
	}

	@BeforeEach
	void setUp() throws Exception {
		conf = new TestConf(keystore, dir);
	}

	@AfterEach
	void tearDown() throws IOException {
		repository.close();
	}

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Takes the audit XML out of a received syslog message and returns the UserID of its first
	 * ActiveParticipant, which tells queued audits and new audits apart.
	 */
	static String userOf(String syslogMessage) throws Exception {
		Element ap = (Element) parse(SyslogRepository.msg(syslogMessage)).getElementsByTagName("ActiveParticipant").item(0);
		return ap.getAttribute("UserID");
	}

	@Test
	void udpSendDeliversAnRfc5424MessageWithTheAudit() throws Exception {
		// Port 0 lets the repository pick a free port, and the port it picked goes into the
		// configuration before the send.
		conf.udpPort = repository.startUdp(0);
		AuditTrail.getInstance().send(new PatientAudit().build(), conf);
		List<String> got = repository.awaitMessages(1, 5000);
		assertEquals(1, got.size());
		// The pattern requires version 1, a timestamp ending in Z, a nil app name, a numeric
		// process ID, message ID IHE+RFC-3881 and nil structured data, then a byte order mark
		// before the XML declaration; (?s) lets .* run across line breaks.
		assertTrue(got.get(0).matches("(?s)<85>1 \\S+Z \\S+ - \\d+ IHE\\+RFC-3881 - \uFEFF<\\?xml.*"), got.get(0));
		Document audit = parse(SyslogRepository.msg(got.get(0)));
		assertEquals("AuditMessage", audit.getDocumentElement().getTagName());
		assertEquals("110110", ((Element) audit.getElementsByTagName("EventID").item(0)).getAttribute("csd-code"));
		assertEquals("2", ((Element) audit.getElementsByTagName("ActiveParticipant").item(0))
				.getAttribute("NetworkAccessPointTypeCode"));
	}

	@Test
	void tlsSendWithSigningDeliversAFramedSignedAudit() throws Exception {
		conf.tls = true;
		conf.signing = true;
		conf.tcpsPort = repository.startTls(0, keystore, TestConf.PASSWORD);
		AuditTrail.getInstance().send(new PatientAudit().build(), conf);
		List<String> got = repository.awaitMessages(1, 5000);
		assertEquals(1, got.size());
		Document audit = parse(SyslogRepository.msg(got.get(0)));
		// Exactly one signature is expected, as a direct child of the audit root, and it must
		// validate against the public key of the configured certificate.
		NodeList sig = audit.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		assertEquals(1, sig.getLength());
		assertEquals(audit.getDocumentElement(), sig.item(0).getParentNode());
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		XMLSignature signature = fac.unmarshalXMLSignature(
				new DOMValidateContext(conf.certificate.getPublicKey(), sig.item(0)));
		assertTrue(signature.validate(new DOMValidateContext(conf.certificate.getPublicKey(), sig.item(0))));
	}

	@Test
	void disruptorDeliversEveryAuditAndReportsErrorsToTheHandler() throws Exception {
		// With the disruptor on, send only hands the audit off, so the test waits up to five
		// seconds for all five messages.
		conf.useDisruptor = true;
		conf.udpPort = repository.startUdp(0);
		for (int i = 0; i < 5; i++) {
			AuditTrail.getInstance().send(new PatientAudit().build(), conf);
		}
		assertEquals(5, repository.awaitMessages(5, 5000).size());

		// TLS aimed at a free port with nothing listening makes delivery fail on the disruptor
		// side, and the failure comes back only through the handler passed to send.
		TestConf down = new TestConf(keystore, dir);
		down.useDisruptor = true;
		down.tls = true;
		down.tcpsPort = SyslogRepository.freePort();
		// The latch lets the test wait for the asynchronous setException call instead of sleeping.
		CountDownLatch reported = new CountDownLatch(1);
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		AuditTrail.getInstance().send(new PatientAudit().build(), down, new AuditExceptionHandler() {
			public void setException(Exception exception) {
				error.set(exception);
				reported.countDown();
			}

			public void handleException(Throwable ex) {
			}
		});
		assertTrue(reported.await(5, TimeUnit.SECONDS));
		assertTrue(error.get() instanceof IOException, String.valueOf(error.get()));
	}

	@Test
	void tlsFailureWithoutQueueIsThrownOnlyWhenAsked() throws Exception {
		conf.tls = true;
		conf.tcpsPort = SyslogRepository.freePort();
		// With no TLS listener and queueing off, this first send returns quietly; the second, with
		// throwException set, must throw IOException.
		AuditTrail.getInstance().send(new PatientAudit().build(), conf);
		conf.throwException = true;
		assertThrows(IOException.class, () -> AuditTrail.getInstance().send(new PatientAudit().build(), conf));
	}

	@Test
	void auditsQueuedWhileTheRepositoryIsDownAreDeliveredWithTheNextSend() throws Exception {
		conf.tls = true;
		conf.queue = true;
		conf.throwException = true;
		conf.tcpsPort = SyslogRepository.freePort();
		// With queueing on and the repository down, the framed audit lands in this configuration's
		// SQLite queue file, so one item is counted there.
		AuditTrail.getInstance().send(new PatientAudit().build(), conf);
		assertEquals(1, new AuditDBSQLite(conf).getItemSize());

		// The repository now listens on the same port the queued audit was addressed to.
		repository.startTls(conf.tcpsPort, keystore, TestConf.PASSWORD);
		Document second = new PatientAudit().build();
		((Element) second.getElementsByTagName("ActiveParticipant").item(0)).setAttribute("UserID", "second");
		AuditTrail.getInstance().send(second, conf);
		// The UserIDs show that the new audit arrives before the queued one, and the queue is
		// empty afterwards.
		List<String> got = repository.awaitMessages(2, 5000);
		assertEquals(2, got.size());
		assertEquals("second", userOf(got.get(0)));
		assertEquals("client", userOf(got.get(1)));
		assertEquals(0, new AuditDBSQLite(conf).getItemSize());
	}

	@Test
	void sqliteQueueStoresOnceGetsAndDeletes() throws Exception {
		AuditDBSQLite db = new AuditDBSQLite(conf);
		AuditInfo ai = new AuditInfo();
		ai.setHost("127.0.0.1");
		ai.setPort(6514);
		// The getters checked below return the first array as the frame and the third as the
		// header with the audit.
		ai.setAuditDetails("5 frame".getBytes(), "<a/>".getBytes(), "head <a/>".getBytes());
		db.store(ai);
		// Storing the same audit a second time still leaves one item, as the count below checks.
		db.store(ai);
		assertEquals(1, db.getItemSize());
		assertTrue(db.contains(ai.getMD5Key()));
		AuditInfo back = db.get(ai.getMD5Key());
		// The entry read back must equal the original as a HashSet sees it, so equals and hashCode
		// must agree on both.
		assertTrue(new HashSet<>(List.of(ai)).contains(back));
		assertEquals("5 frame", new String(back.getAuditDetails()));
		assertEquals("head <a/>", new String(back.getOriginalHeaderAndAudit()));
		assertEquals(6514, back.getPort());
		assertEquals(ai.getMD5Key(), db.getEntries()[0].getMD5Key());
		db.delete(ai.getMD5Key());
		assertEquals(0, db.getItemSize());
		// Reading a deleted key gives null, not an exception.
		assertNull(db.get(ai.getMD5Key()));
	}
}
