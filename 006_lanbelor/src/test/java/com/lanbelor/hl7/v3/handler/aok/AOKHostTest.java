package com.lanbelor.hl7.v3.handler.aok;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.standin.PixPdqStandIn;
import com.lanbelor.susi.host.SusiHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The AOK services of conf/aok-host.xml, with the PIX/PDQ stand-in as MPI, CSV files and the insuree table. */
class AOKHostTest {
	/**
	 * Id roots of the patient domains. Seeded patients combine ids of these roots, and community
	 * answers are expected to drop the FOREIGN ones.
	 */
	static final String AVNR = "1.2.276.0.76.4.8", CPID = "1.2.3.100.1", MPI = "1.2.3.50", RO = "1.2.3.200.1", FOREIGN = "1.2.3.300.1";
	/**
	 * Home community id put into the assertions.
	 */
	static final String HCI = "urn:oid:1.2.3.100";
	/**
	 * Needs a running PostgreSQL; the same database is written here and handed to the host under
	 * java:/insuree.
	 */
	static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres";
	static final HttpClient HTTP = HttpClient.newHttpClient();
	@TempDir
	static Path csvDir;
	static PixPdqStandIn mpi;
	static SusiHost host;
	static String feed, query;

	@BeforeAll
	static void start() throws Throwable {
		feed = Files.readString(Paths.get("src/test/resources/PRPA_IN201301UV02.xml"));
		query = Files.readString(Paths.get("src/test/resources/PRPA_IN201305UV02.xml"));
		mpi = new PixPdqStandIn(0, null);
		String mpiUrl = "http://127.0.0.1:" + mpi.port() + "/mpi";
		// Six adds: CP1 with ids of all five roots, CP2 with a FOREIGN id, one patient with a
		// FOREIGN id only, MPI.4 with AVNR D400, and MPI.5 and MPI.6 sharing AVNR E500 as
		// asOtherIDs. Every add must be acknowledged.
		for (String p : new String[] { patient("Anna", "Adler", id(CPID, "CP1") + id(MPI, "MPI.1") + id(AVNR, "A100") + id(RO, "RO1") + id(FOREIGN, "X1")),
				patient("Bert", "Adler", id(CPID, "CP2") + id(FOREIGN, "X2")), patient("Carl", "Adler", id(FOREIGN, "X3")),
				patient("Dora", "Dorn", id(MPI, "MPI.4") + id(AVNR, "D400")), patient("Emil", "Eck", id(MPI, "MPI.5")).replace("</addr>", "</addr>" + otherId(AVNR, "E500")),
				patient("Emil", "Eck", id(MPI, "MPI.6")).replace("</addr>", "</addr>" + otherId(AVNR, "E500")) })
			assertTrue(send(mpiUrl, "PRPA_IN201301UV02", null, p).contains("AA"));
		// Rows use ; as separator and dd.MM.yyyy dates. D400 is listed under a different family
		// name than in the MPI, and C300 exists only here, not in the MPI.
		Files.writeString(csvDir.resolve("insurees.csv"), "KVNR;Name;Vorname;Geburtsdatum\nA100;Adler;Anna;01.01.1980\nC300;Cord;Cleo;03.03.1983\n"
				+ "D400;Dahl;Dora;01.01.1980\nE500;Eck;Emil;01.01.1980\n");
		try (Connection c = DriverManager.getConnection(DB_URL); Statement s = c.createStatement()) {
			// insuree.sql runs first; the A100 and Z900 rows are then deleted so that every run
			// starts from the same rows.
			s.execute(Files.readString(Paths.get("src/main/resources/sql/insuree.sql")));
			PreparedStatement del = c.prepareStatement("DELETE FROM insuree WHERE KVNR IN (?, ?)");
			del.setString(1, "A100");
			del.setString(2, "Z900");
			del.executeUpdate();
			PreparedStatement ins = c.prepareStatement("INSERT INTO insuree (KVNR, Name, Vorname, Geburtsdatum) VALUES (?, ?, ?, ?)");
			// Z900 is inserted twice, which gives lookupDB two rows for one KVNR. Every row gets
			// the same birth date.
			for (String[] r : new String[][] { { "A100", "Adler", "Anna" }, { "Z900", "Zorn", "Zoe" }, { "Z900", "Zorn", "Zoe" } }) {
				ins.setString(1, r[0]);
				ins.setString(2, r[1]);
				ins.setString(3, r[2]);
				ins.setDate(4, java.sql.Date.valueOf("1980-01-01"));
				ins.executeUpdate();
			}
		}
		// All three properties must be set before the host starts.
		System.setProperty("aok.mpi.url", mpiUrl);
		System.setProperty("aok.csvFilesPath", csvDir.toString());
		System.setProperty("com.lanbelor.standin.jndi.java:/insuree", DB_URL);
		host = SusiHost.start(Paths.get("conf/aok-host.xml"), 0);
	}

	@AfterAll
	static void stop() {
		if (host != null)
			host.close();
		mpi.close();
	}

	static String id(String root, String ext) {
		return "<id root=\"" + root + "\" extension=\"" + ext + "\"/>";
	}

	/**
	 * Puts the id inside asOtherIDs, with a scopingOrganization of the same root, instead of the
	 * patient's own id list.
	 */
	static String otherId(String root, String ext) {
		return "<asOtherIDs classCode=\"PAT\">" + id(root, ext) + "<scopingOrganization classCode=\"ORG\" determinerCode=\"INSTANCE\"><id root=\"" + root
				+ "\"/></scopingOrganization></asOtherIDs>";
	}

	/** A PIX add of a patient with these ids (sender 1.2.3.9, receiver 1.2.3.8); person parts replaced by person. */
	static String feed(String ids, String person) {
		// The second replace needs the resource's exact newline and indentation between name and
		// birthTime; if they differ, nothing is replaced and the resource's own person stays.
		return feed.replace("<id root=\"1.2.3.4\" extension=\"PID1\"/>", ids)
				.replace("<name><given>Jim</given><family>Jones</family></name>\n              <birthTime value=\"19700101\"/>", person);
	}

	static String patient(String given, String family, String ids) {
		// Every seeded patient has gender F, the same birth time and the same address; only names
		// and ids differ.
		return feed(ids, "<name><given>" + given + "</given><family>" + family + "</family></name><administrativeGenderCode code=\"F\"/>"
				+ "<birthTime value=\"19800101\"/><addr><streetAddressLine>Weg 1</streetAddressLine><city>Berlin</city><postalCode>10115</postalCode></addr>");
	}

	static String param(String name, String value) {
		// The caller passes the attributes and the closing > of value, so param("Id", " root=\"r\"
		// extension=\"e\">") gives <livingSubjectId><value root="r"
		// extension="e"></value><semanticsText>LivingSubject.Id</semanticsText></livingSubjectId>.
		return "<livingSubject" + name + "><value" + value + "</value><semanticsText>LivingSubject." + name + "</semanticsText></livingSubject" + name + ">";
	}

	/** A PDQ query with a birth time, an id and a name (each left out when null). */
	static String query(String birthTime, String root, String ext, String family, String given) {
		// Without (?s) the match must lie on one line of the resource. The parameters are written
		// in the order birth time, id, name, and each is left out when null.
		return query.replaceFirst("<livingSubjectName>.*</livingSubjectName>",
				(birthTime == null ? "" : param("BirthTime", " value=\"" + birthTime + "\">"))
						+ (root == null ? "" : param("Id", " root=\"" + root + "\" extension=\"" + ext + "\">"))
						+ (family == null ? "" : param("Name", ">" + (given == null ? "" : "<given>" + given + "</given>") + "<family>" + family + "</family>")));
	}

	static String attribute(String name, String friendlyName, String value) {
		// FriendlyName is written only when not null.
		return "<saml2:Attribute Name=\"" + name + "\"" + (friendlyName == null ? "" : " FriendlyName=\"" + friendlyName + "\"") + "><saml2:AttributeValue>"
				+ value + "</saml2:AttributeValue></saml2:Attribute>";
	}

	/** A SAML 2.0 assertion with purpose of use, home community id and (if not null) XSPA patient id, in wsse:Security. */
	static String assertion(String purpose, String hci, String patientCx) {
		// Assertion ID, issuer and issue instant are fixed; only the purpose of use, the optional
		// XSPA patient id and the home community id change.
		return "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
				+ "<saml2:Assertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_a1\" IssueInstant=\"2026-01-01T12:00:00Z\" Version=\"2.0\">"
				+ "<saml2:Issuer>idp</saml2:Issuer><saml2:AttributeStatement>" + attribute("urn:oasis:names:tc:xspa:1.0:subject:purposeofuse", null, purpose)
				+ (patientCx == null ? "" : attribute("urn:oasis:names:tc:xspa:1.0:resource:resource-id", "XSPA Patient ID", patientCx))
				+ attribute("urn:ihe:iti:xca:2010:homeCommunityId", null, hci) + "</saml2:AttributeStatement></saml2:Assertion></wsse:Security>";
	}

	/**
	 * A null header gives an empty env:Header; these envelopes carry no WS-Addressing message id.
	 */
	static String send(String url, String action, String header, String body) throws Exception {
		HttpRequest rq = HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "application/soap+xml; charset=utf-8; action=\"urn:hl7-org:v3:" + action + "\"")
				.POST(HttpRequest.BodyPublishers.ofString("<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Header>"
						+ (header == null ? "" : header) + "</env:Header><env:Body>" + body + "</env:Body></env:Envelope>"))
				.build();
		return HTTP.send(rq, HttpResponse.BodyHandlers.ofString()).body();
	}

	static String post(String service, String action, String header, String body) throws Exception {
		return send("http://127.0.0.1:" + host.port() + "/" + service, action, header, body);
	}

	static String pdq(String service, String header, String body) throws Exception {
		return post(service, "PRPA_IN201305UV02", header, body);
	}

	static String admin() {
		return assertion("ADMIN", HCI, null);
	}

	static void assertAnswer(String code, String rsp) {
		// Matches the whole queryResponseCode element, such as OK or NF.
		assertTrue(rsp.contains("<queryResponseCode code=\"" + code + "\"/>"), rsp);
	}

	static void assertRefused(String code, String rsp) {
		// AE and the code may appear anywhere in the body. That is why the tests pass "\"NOK\""
		// with its quotes, since a bare NOK would also match NOK-DMG.
		assertTrue(rsp.contains("code=\"AE\"") && rsp.contains(code), rsp);
	}

	@Test
	void assertionCommunityAndApplicationAreChecked() throws Exception {
		String byCpid = query(null, CPID, "CP1", null, null);
		assertTrue(pdq("aok", admin(), byCpid).contains("extension=\"CP1\""));
		// a patient assertion: the community is the one of the patient's home community id
		assertTrue(pdq("aok", assertion("PATIENT", HCI, "CP1^^^&amp;" + CPID + "&amp;ISO"), byCpid).contains("extension=\"CP1\""));
		// An XSPA patient id without its &domain part gives V3-PATIENT-IDENTIFIER-DOMAIN-IS-NULL.
		assertRefused("V3-PATIENT-IDENTIFIER-DOMAIN-IS-NULL", pdq("aok", assertion("PATIENT", HCI, "CP1"), byCpid));
		// An unknown home community is refused.
		assertRefused("V3-COMMUNITY-NOT-RECOGNIZED", pdq("aok", assertion("ADMIN", "urn:oid:9.9.9", null), byCpid));
		// A TREATMENT purpose without a patient id is refused with the same code.
		assertRefused("V3-COMMUNITY-NOT-RECOGNIZED", pdq("aok", assertion("TREATMENT", HCI, null), byCpid));
		assertRefused("V3-APPLICATION-NOT-RECOGNIZED", pdq("aok", admin(), byCpid.replace("<id root=\"1.2.3.9\"/>", "<id root=\"1.2.3.66\"/>")));
		assertRefused("V3-APPLICATION-NOT-RECOGNIZED", pdq("aok", admin(), byCpid.replace("<id root=\"1.2.3.8\"/>", "<id root=\"1.2.3.66\"/>")));
	}

	@Test
	void communityQueryNeedsAvnrOrCpidAndSeesOnlyAuthorizedDomains() throws Exception {
		// Queried by AVNR A100, the answer keeps the CPID, MPI, AVNR and RO ids and drops FOREIGN
		// X1.
		String rsp = pdq("aokPdq", admin(), query(null, AVNR, "A100", null, null));
		assertAnswer("OK", rsp);
		for (String kept : new String[] { "CP1", "MPI.1", "A100", "RO1" })
			assertTrue(rsp.contains("extension=\"" + kept + "\""), kept + " " + rsp);
		assertFalse(rsp.contains("X1"), rsp);
		// CP3 was never seeded, so the answer is NF.
		assertAnswer("NF", pdq("aokPdq", admin(), query(null, CPID, "CP3", null, null)));
		// A FOREIGN id is refused as a query key even with a name added.
		assertRefused("V3-SEMANTIC-VALIDATION-FAILED", pdq("aokPdq", admin(), query(null, FOREIGN, "X3", "Adler", null)));
		// A wildcard in the AVNR is refused as well.
		assertRefused("V3-SEMANTIC-VALIDATION-FAILED", pdq("aokPdq", admin(), query(null, AVNR, "A1*", null, null)));
	}

	@Test
	void patientContextQueryKeepsTheAssertedPatient() throws Exception {
		// The asserted id is lower-case cp2, yet the answer is narrowed to exactly CP2.
		String rsp = pdq("patientPdq", assertion("PATIENT", HCI, "cp2^^^&amp;" + CPID + "&amp;ISO"), query(null, null, null, "Adler", null));
		assertAnswer("OK", rsp);
		assertTrue(rsp.contains("CP2") && !rsp.contains("CP1") && !rsp.contains("X3") && rsp.contains("<resultTotalQuantity value=\"1\"/>"), rsp);
		assertAnswer("NF", pdq("patientPdq", assertion("PATIENT", HCI, "CP9^^^&amp;" + CPID + "&amp;ISO"), query(null, null, null, "Adler", null)));
		// without a patient assertion the answer is not narrowed
		assertTrue(pdq("patientPdq", admin(), query(null, null, null, "Adler", null)).contains("<resultTotalQuantity value=\"3\"/>"));
	}

	@Test
	void feedNeedsCpidAvnrAndRequiredAttributesWithoutPatientAssertion() throws Exception {
		// CP6 and F600 are new ids, so the first insert is accepted and can be found afterwards.
		String insert = patient("Fritz", "Fink", id(CPID, "CP6") + id(AVNR, "F600"));
		assertTrue(post("aokPix", "PRPA_IN201301UV02", admin(), insert).contains("<typeCode code=\"AA\"/>"));
		assertAnswer("OK", pdq("aokPdq", admin(), query(null, CPID, "CP6", null, null)));
		// Each refusal removes one requirement: the city, the AVNR id, or the CPID id, which is
		// replaced by a FOREIGN one.
		assertRefused("V3-SEMANTIC-VALIDATION-FAILED", post("aokPix", "PRPA_IN201301UV02", admin(), insert.replace("<city>Berlin</city>", "")));
		assertRefused("V3-SEMANTIC-VALIDATION-FAILED", post("aokPix", "PRPA_IN201301UV02", admin(), insert.replace(id(AVNR, "F600"), "")));
		assertRefused("V3-SEMANTIC-VALIDATION-FAILED", post("aokPix", "PRPA_IN201301UV02", admin(), insert.replace(id(CPID, "CP6"), id(FOREIGN, "X6"))));
		// With a patient assertion, the same insert fails with V3-PROCESSING-FAILED.
		assertRefused("V3-PROCESSING-FAILED", post("aokPix", "PRPA_IN201301UV02", assertion("PATIENT", HCI, "CP6^^^&amp;" + CPID + "&amp;ISO"), insert));
	}

	@Test
	void insureeLookupFromCsvFilesAndFromTheTable() throws Exception {
		// lookup reads insurees.csv and lookupDB reads the table; both must answer alike.
		for (String service : new String[] { "lookup", "lookupDB" }) {
			// The family name is sent as ADLER while the data holds Adler, and the answer is still
			// OK.
			String rsp = pdq(service, admin(), query("19800101", AVNR, "A100", "ADLER", "Anna"));
			assertAnswer("OK", rsp);
			assertTrue(rsp.contains("extension=\"A100\"") && rsp.contains("<given>Anna</given>") && rsp.contains("<birthTime value=\"19800101\"/>"), rsp);
			// N000 is in neither source and gives NF; a birth time one day off gives NOK-DMG, and
			// a query without a name gives NOK-PAM.
			assertAnswer("NF", pdq(service, admin(), query("19800101", AVNR, "N000", "Adler", "Anna")));
			assertRefused("NOK-DMG", pdq(service, admin(), query("19800102", AVNR, "A100", "Adler", "Anna")));
			assertRefused("NOK-PAM", pdq(service, admin(), query("19800101", AVNR, "A100", null, null)));
		}
		// the KVNR is the key of the table: a second row is an error
		assertRefused("\"NOK\"", pdq("lookupDB", admin(), query("19800101", AVNR, "Z900", "Zorn", "Zoe")));
	}

	@Test
	void synchronisationFeedsTheInsureeToTheMpiOnce() throws Exception {
		// C300 exists only in the CSV; the first synch must answer OK with a newly assigned MPI
		// id.
		String created = pdq("synch", admin(), query("19830303", AVNR, "C300", "Cord", "Cleo"));
		assertAnswer("OK", created);
		// Reads the extension of the MPI-root id; the MPI. prefix marks an id assigned on the MPI
		// side.
		String mpiId = extension(created, MPI);
		assertTrue(mpiId.startsWith("MPI.") && created.contains("extension=\"C300\"") && created.contains("<given>Cleo</given>"), created);
		// the answer goes back to the caller: its sender is the receiver, its message and query are acknowledged
		assertTrue(created.matches("(?s).*<receiver[^>]*><device[^>]*><id root=\"1\\.2\\.3\\.9\"/>.*"), created);
		assertEquals("QUERY1", extension(created.substring(created.indexOf("<targetMessage>")), "1.2.3.7"), created);
		assertEquals("Q1", extension(created.substring(created.indexOf("<queryId ")), "1.2.3.7"), created);
		// now the MPI has it: the same patient comes back
		String found = pdq("synch", admin(), query("19830303", AVNR, "C300", "Cord", "Cleo"));
		// The same MPI id and exactly one subject1 element show that no second patient was
		// created.
		assertEquals(mpiId, extension(found, MPI), found);
		assertEquals(1, found.split("<subject1 ").length - 1, found);
		// N000 is in no lookup source, so the answer is NF.
		assertAnswer("NF", pdq("synch", admin(), query("19830303", AVNR, "N000", "Cord", "Cleo")));
		// the MPI's Dorn is the lookup's Dahl; two MPI patients with the AVNR; no given name; no SAML assertion
		String mismatch = pdq("synch", admin(), query("19800101", AVNR, "D400", "Dahl", "Dora"));
		// The MPI and the CSV disagree on D400's family name, which gives NOK-DMG; the refusal
		// still points at request QUERY1.
		assertRefused("NOK-DMG", mismatch);
		assertEquals("QUERY1", extension(mismatch.substring(mismatch.indexOf("<targetMessage>")), "1.2.3.7"), mismatch);
		// E500 belongs to two MPI patients, MPI.5 and MPI.6, so the answer is a plain NOK.
		assertRefused("\"NOK\"", pdq("synch", admin(), query("19800101", AVNR, "E500", "Eck", "Emil")));
		// A missing given name, or a Security header without an assertion, also gives NOK-DMG.
		assertRefused("NOK-DMG", pdq("synch", admin(), query("19830303", AVNR, "C300", "Cord", null)));
		assertRefused("NOK-DMG", pdq("synch", "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"/>",
				query("19830303", AVNR, "C300", "Cord", "Cleo")));
	}

	static String extension(String rsp, String root) {
		// Finds the first id with this root in either attribute order and returns its extension.
		// Pattern.quote keeps the dots of the root literal, and the test fails when no such id is
		// found.
		Matcher m = Pattern.compile("root=\"" + Pattern.quote(root) + "\" extension=\"([^\"]*)\"|extension=\"([^\"]*)\" root=\"" + Pattern.quote(root) + "\"").matcher(rsp);
		assertTrue(m.find(), rsp);
		return m.group(1) != null ? m.group(1) : m.group(2);
	}
}
