/*
 * Checks the Swiss EPR PDQ and PIX feed proxies that conf/epd-host.xml defines, placed in front of
 * a PixPdqStandIn and a local HTTP server that acts as the XDS registry. Setup points the epd.*
 * URL properties at these two servers before starting the host. Tests add patients by posting
 * feeds straight to the PDQ URL, bypassing the proxy, and then query through the epdPdq service.
 * The registry records every body it receives in XDS, so feeds the proxy forwards can be
 * inspected.
 */
package com.lanbelor.hl7.v3.handler.epd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.lanbelor.hl7.v3.Soap12.answer;
import static com.lanbelor.hl7.v3.Soap12.post;

import com.lanbelor.standin.PixPdqStandIn;
import com.lanbelor.susi.host.SusiHost;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Swiss EPR PDQ and PIX feed proxies of conf/epd-host.xml against the PIX/PDQ stand-in and an XDS registry that records. */
class EPDHostTest {
	/**
	 * Its root 2.999.1 is the one the PIX feed proxy refuses as a primary id; it is allowed inside
	 * asOtherIDs.
	 */
	static final String MPI_PID = "<id root=\"2.999.1\" extension=\"MPI77\"/>";
	/**
	 * Bodies received by the registry, in arrival order. The list is never cleared, so the count
	 * in acceptedAddGoesOnToTheXdsRegistryWithTheMpiPid depends on refused feeds not reaching the
	 * registry.
	 */
	static final List<String> XDS = new CopyOnWriteArrayList<>();
	static PixPdqStandIn pixPdq;
	static HttpServer xds;
	static SusiHost host;
	static String feed;
	static String query;

	@BeforeAll
	static void start() throws Throwable {
		feed = Files.readString(Paths.get("src/test/resources/PRPA_IN201301UV02.xml"));
		query = Files.readString(Paths.get("src/test/resources/PRPA_IN201305UV02.xml"));
		pixPdq = new PixPdqStandIn(0, null);
		xds = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records the request first, then always acknowledges with AA, so the proxy always sees
		// the forward succeed.
		xds.createContext("/", ex -> {
			XDS.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			answer(ex, "<MCCI_IN000002UV01 xmlns=\"urn:hl7-org:v3\"><acknowledgement><typeCode code=\"AA\"/></acknowledgement></MCCI_IN000002UV01>");
		});
		xds.start();
		System.setProperty("epd.pdq.url", "http://127.0.0.1:" + pixPdq.port() + "/pdq");
		System.setProperty("epd.pix.url", "http://127.0.0.1:" + pixPdq.port() + "/pix");
		System.setProperty("epd.xds.url", "http://127.0.0.1:" + xds.getAddress().getPort() + "/xds");
		host = SusiHost.start(Paths.get("conf/epd-host.xml"), 0);
	}

	@AfterAll
	static void stop() {
		// host stays null if setup failed before the host started.
		if (host != null)
			host.close();
		pixPdq.close();
		xds.stop(0);
	}

	static String service(String key, String action, String body) throws Exception {
		return post("http://127.0.0.1:" + host.port() + "/" + key, action, body);
	}

	/** The feed for a patient with this id and family name, with the person elements given. */
	static String feed(String id, String family, String personExtra) {
		return feed.replace("<id root=\"1.2.3.4\" extension=\"PID1\"/>", id).replace("<family>Jones</family>", "<family>" + family + "</family>")
				.replace("<birthTime value=\"19700101\"/>", "<administrativeGenderCode code=\"M\"/><birthTime value=\"19700101\"/>" + personExtra);
	}

	/**
	 * Adds extraParameter as the last parameter of the query.
	 */
	static String query(String family, String extraParameter) {
		return query.replace("<family>Jones</family>", "<family>" + family + "</family>").replace("</parameterList>", extraParameter + "</parameterList>");
	}

	@Test
	void pdqRefusesTelecomWithholdsMoreThanFiveAndStripsRaceReligionEthnicGroup() throws Exception {
		// A telecom search parameter must be refused with AE and a semantic validation error.
		String refused = service("epdPdq", "PRPA_IN201305UV02", query("Jones",
				"<patientTelecom><value value=\"tel:+41441234567\"/><semanticsText>Patient.telecom</semanticsText></patientTelecom>"));
		assertTrue(refused.contains("<typeCode code=\"AE\"/>") && refused.contains("V3-SEMANTIC-VALIDATION-FAILED"), refused);

		// Six patients with the family name Many, all gender M, are fed straight to the PIX/PDQ
		// server.
		for (int i = 1; i <= 6; i++)
			assertTrue(post(System.getProperty("epd.pdq.url"), "PRPA_IN201301UV02", feed("<id root=\"1.2.3.4\" extension=\"MANY" + i + "\"/>", "Many", ""))
					.contains("<typeCode code=\"AA\"/>"));
		// The query matches all six, which is more than five, so no patient may be returned. The
		// response must instead suggest an address or birthplace parameter, but not gender, since
		// gender is already given.
		String withheld = service("epdPdq", "PRPA_IN201305UV02", query("Many",
				"<livingSubjectAdministrativeGender><value code=\"M\"/><semanticsText>LivingSubject.administrativeGender</semanticsText></livingSubjectAdministrativeGender>"));
		assertFalse(withheld.contains("MANY"), withheld);
		assertTrue(withheld.contains("ActAdministrativeDetectedIssueCode") && withheld.contains("PatientAddressRequested")
				&& withheld.contains("LivingSubjectBirthPlaceNameRequested"), withheld);
		assertFalse(withheld.contains("LivingSubjectAdministrativeGenderRequested"), withheld);

		// A single match is returned, but without the race, religion or ethnic group codes that
		// were fed.
		post(System.getProperty("epd.pdq.url"), "PRPA_IN201301UV02", feed("<id root=\"1.2.3.4\" extension=\"FEW1\"/>", "Few",
				"<religiousAffiliationCode code=\"1013\"/><raceCode code=\"2106-3\"/><ethnicGroupCode code=\"2186-5\"/>"));
		String few = service("epdPdq", "PRPA_IN201305UV02", query("Few", ""));
		assertTrue(few.contains("extension=\"FEW1\"") && few.contains("<family>Few</family>") && few.contains("birthTime"), few);
		assertFalse(few.contains("raceCode") || few.contains("religiousAffiliationCode") || few.contains("ethnicGroupCode"), few);
	}

	@Test
	void pixFeedRefusesEprAndMpiIdsAndRace() throws Exception {
		// A primary id under the EPR root 2.999.2 is refused; its error message says it belongs in
		// asOtherIDs.
		String epr = service("epdPix", "PRPA_IN201301UV02", feed("<id root=\"2.999.2\" extension=\"EPR1\"/>", "Jones", ""));
		assertTrue(epr.contains("V3-SEMANTIC-VALIDATION-FAILED") && epr.contains("EPR-PID must be placed in the asOtherIds section."), epr);
		String mpi = service("epdPix", "PRPA_IN201301UV02", feed("<id root=\"2.999.1\" extension=\"MPI1\"/>", "Jones", ""));
		assertTrue(mpi.contains("V3-SEMANTIC-VALIDATION-FAILED") && mpi.contains("MPI-PID must be placed in the asOtherIds section."), mpi);
		String race = service("epdPix", "PRPA_IN201301UV02", feed("<id root=\"1.2.3.4\" extension=\"RACE1\"/>", "Jones", "<raceCode code=\"2106-3\"/>"));
		assertTrue(race.contains("V3-SEMANTIC-VALIDATION-FAILED") && race.contains("raceCode element is not allowed."), race);
	}

	@Test
	void acceptedAddGoesOnToTheXdsRegistryWithTheMpiPid() throws Exception {
		String otherIds = "<asOtherIDs classCode=\"PAT\">" + MPI_PID
				+ "<scopingOrganization classCode=\"ORG\" determinerCode=\"INSTANCE\"><id root=\"2.999.1\"/></scopingOrganization></asOtherIDs>";
		// Valid feed carrying the MPI-PID in asOtherIDs; once accepted, the proxy forwards it to
		// the registry.
		String ack = service("epdPix", "PRPA_IN201301UV02", feed("<id root=\"1.2.3.4\" extension=\"EPD1\"/>", "Meier", otherIds));
		assertTrue(ack.contains("<typeCode code=\"AA\"/>"), ack);
		assertEquals(1, XDS.size());
		String toXds = XDS.get(0);
		assertTrue(toXds.contains("extension=\"EPD1\"") && toXds.contains("Meier"), toXds);
		// the MPI-PID is now also a patient id, next to the one in asOtherIDs
		assertEquals(2, toXds.split("extension=\"MPI77\"", -1).length - 1, toXds);
		// The first MPI77 comes before patientPerson, so it sits in the patient id position and
		// not only inside the person's asOtherIDs.
		assertTrue(toXds.indexOf("extension=\"MPI77\"") < toXds.indexOf("patientPerson"), toXds);
	}
}
