/*
 * Starts local token, PDS FHIR and PDS SOAP servers from one patient file and passes their
 * addresses to the host through system properties. It then starts the host from config/pds.xml and
 * sends it FHIR JSON requests over HTTP. All tests share one host and one LOG, so tests that read
 * the log clear it first. The tests check status codes and parsed resources for search, read, the
 * getpatient, getnhs and verify queries, translog output and format rejection, and the mapping of
 * a GP practice with no location organisation.
 */
package com.lanbelor.uk.pds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.uhn.fhir.context.FhirContext;
import com.lanbelor.susi.host.SusiHost;
import com.lanbelor.susi.http.SusiHttpService;
import com.lanbelor.uk.pds.fhir.r4.resources.FhirOrganisationResource;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.transform.stream.StreamSource;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.Organization;
import org.hl7.fhir.r4.model.Patient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pds.interactions.getPatientDetailsResponse.COMTMT000016GB01Person;
import standin.pds.NhsTokenStandIn;
import standin.pds.PdsFhirStandIn;
import standin.pds.PdsPatients;
import standin.pds.PdsSoapStandIn;

/**
 * The PDS FHIR service as shipped (config/pds.xml) in the host, against the PDS SOAP, PDS FHIR and
 * token stand-ins.
 */
class PdsFhirServiceTest {

	/**
	 * One R4 context is used for all parsing; forR4Cached reuses a context that is costly to
	 * build.
	 */
	static final FhirContext R4 = FhirContext.forR4Cached();
	/**
	 * Written by the log handler from whatever thread logs and read by the tests, so it must
	 * tolerate concurrent access.
	 */
	static final List<String> LOG = new CopyOnWriteArrayList<>();
	// held here, as the log manager keeps loggers only weakly (a collected one would lose the handler)
	static final Logger TRANSLOG = Logger.getLogger("com.lanbelor.translog");
	static NhsTokenStandIn token;
	static PdsFhirStandIn fhir;
	static PdsSoapStandIn soap;
	static SusiHost host;
	static String base;

	@BeforeAll
	static void start() throws Throwable {
		PdsPatients patients = PdsPatients.read(Path.of("config/pds-patients.json"));
		// Port 0 takes a free port; the servers' addresses are read only after start.
		token = new NhsTokenStandIn(0);
		// The FHIR server is given the token server's isIssued check, which ties the search test
		// to a token the host has fetched.
		fhir = new PdsFhirStandIn(0, patients, token::isIssued);
		soap = new PdsSoapStandIn(0, patients);
		token.start();
		fhir.start();
		soap.start();
		// Set before the host is started. base is afterwards read from the PDS service rather than
		// from pds.http.port.
		System.setProperty("pds.http.port", "0");
		System.setProperty("pds.token.url", token.url());
		System.setProperty("pds.fhir.url", fhir.baseUrl());
		System.setProperty("pds.soap.url", soap.url());
		System.setProperty("pds.key.file", "config/nhs-auth-test-key.pem");
		// Records the message text of every record logged on the translog logger, and on child
		// loggers that pass records up, into LOG.
		TRANSLOG.addHandler(new Handler() {
			@Override public void publish(LogRecord r) { LOG.add(r.getMessage()); }
			@Override public void flush() { }
			@Override public void close() { }
		});
		// The host is started last, once every address it needs is in the system properties.
		host = SusiHost.start(Path.of("config/pds.xml"), 0);
		base = ((SusiHttpService) host.service("PDS")).baseUrl();
	}

	@AfterAll
	static void stop() throws Exception {
		// The host is closed before the servers it calls are stopped.
		host.close();
		soap.stop();
		fhir.stop();
		token.stop();
	}

	static HttpResponse<String> get(String query) throws Exception {
		// Makes a new HTTP/1.1 client per call and asks for FHIR JSON. The body is read as a
		// string whatever the status.
		return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(HttpRequest.newBuilder(URI.create(base + "/" + query))
				.header("Accept", "application/fhir+json").build(), HttpResponse.BodyHandlers.ofString());
	}

	static <T extends IBaseResource> T parse(HttpResponse<String> rsp, Class<T> type) {
		// Throws if the body is not a resource of the given type, so an OperationOutcome where a
		// Bundle is expected fails the test.
		return R4.newJsonParser().parseResource(type, rsp.body());
	}

	@Test
	void searchGoesToPdsFhirWithTheBearerToken() throws Exception {
		HttpResponse<String> rsp = get("Patient?family=Smith&birthdate=1980-01-01");
		// Passing the body as the assertion message shows the server's reply when the test fails.
		assertEquals(200, rsp.statusCode(), rsp.body());
		Bundle b = parse(rsp, Bundle.class);
		assertEquals(1, b.getEntry().size());
		assertEquals("9434765919", ((Patient) b.getEntryFirstRep().getResource()).getIdentifierFirstRep().getValue());
		// the year alone finds those born in it (Jones: 1990-03-15)
		rsp = get("Patient?family=Jones&birthdate=1990");
		assertEquals(1, parse(rsp, Bundle.class).getEntry().size(), rsp.body());

		// Without family, the search is refused with 400 and a REQUIRED issue.
		rsp = get("Patient?birthdate=1980-01-01");
		assertEquals(400, rsp.statusCode());
		assertEquals(OperationOutcome.IssueType.REQUIRED, parse(rsp, OperationOutcome.class).getIssueFirstRep().getCode());
	}

	@Test
	void readTakesTenCharacterNhsNumbers() throws Exception {
		HttpResponse<String> rsp = get("Patient/9000000009");
		assertEquals(200, rsp.statusCode(), rsp.body());
		assertEquals("Jones", parse(rsp, Patient.class).getNameFirstRep().getFamily());
		// Nine digits are refused with 400, not looked up.
		assertEquals(400, get("Patient/900000000").statusCode());
	}

	@Test
	void getPatientGivesPatientAndGpFromSoap() throws Exception {
		HttpResponse<String> rsp = get("Patient?_query=getpatient&identifier=9434765919&birthdate=1980-01-01");
		assertEquals(200, rsp.statusCode(), rsp.body());
		Bundle b = parse(rsp, Bundle.class);
		Patient p = (Patient) b.getEntry().get(0).getResource();
		assertEquals("Smith", p.getNameFirstRep().getFamily());
		assertEquals("LS1 1AA", p.getAddressFirstRep().getPostalCode());
		assertEquals("01134960000", p.getTelecomFirstRep().getValue());
		Organization gp = (Organization) b.getEntry().get(1).getResource();
		assertEquals("B82001", gp.getIdentifierFirstRep().getValue());
		// a smaller page holds only the first resources
		rsp = get("Patient?_query=getpatient&identifier=9434765919&birthdate=1980-01-01&_count=1");
		assertEquals(1, parse(rsp, Bundle.class).getEntry().size(), rsp.body());

		// An unknown NHS number gives 404, and the outcome's diagnostics must start with the code
		// DEMOG-0001.
		rsp = get("Patient?_query=getpatient&identifier=1111111111&birthdate=1980-01-01");
		assertEquals(404, rsp.statusCode());
		assertTrue(parse(rsp, OperationOutcome.class).getIssueFirstRep().getDiagnostics().startsWith("DEMOG-0001"), rsp.body());
	}

	@Test
	void getNhsFindsTheNumberFromDemographics() throws Exception {
		HttpResponse<String> rsp = get("Patient?_query=getnhs&family=Smith&given=John&birthdate=1980-01-01&gender=male");
		assertEquals(200, rsp.statusCode(), rsp.body());
		Patient p = (Patient) parse(rsp, Bundle.class).getEntryFirstRep().getResource();
		assertEquals("9434765919", p.getIdentifierFirstRep().getValue());
	}

	@Test
	void verifyGivesThePatientWithItsNhsIdentifier() throws Exception {
		HttpResponse<String> rsp = get("Patient?_query=verify&identifier=9434765919&birthdate=1980-01-01");
		assertEquals(200, rsp.statusCode(), rsp.body());
		Patient p = (Patient) parse(rsp, Bundle.class).getEntryFirstRep().getResource();
		// The identifier must carry the NHS number system URI as well as the value.
		assertEquals("https://fhir.nhs.uk/Id/nhs-number", p.getIdentifierFirstRep().getSystem());
		assertEquals("9434765919", p.getIdentifierFirstRep().getValue());
	}

	@Test
	void interceptorLogsAndRejectsUnknownFormat() throws Exception {
		// LOG is shared across tests, so it is cleared first to hold only this test's messages.
		LOG.clear();
		get("Patient/9000000009");
		assertTrue(LOG.stream().anyMatch(m -> m.contains("FHIR Request")), String.valueOf(LOG));
		assertTrue(LOG.stream().anyMatch(m -> m.contains("FHIR Response")), String.valueOf(LOG));

		// An unknown _format value is refused with 400, and the body must say the format is not
		// supported.
		HttpResponse<String> rsp = get("Patient/9000000009?_format=foo");
		assertEquals(400, rsp.statusCode(), rsp.body());
		assertTrue(rsp.body().contains("format not supported"), rsp.body());

		// a request refused before the interceptor sees it logs nothing into the previous request's transaction
		LOG.clear();
		get("Patient/9000000009");
		String logged = LOG.stream().filter(m -> m.contains("FHIR Response")).findFirst().orElseThrow();
		// tx is the message text up to and including the first ']'. For "[abc] FHIR Response ..."
		// it is "[abc]".
		String tx = logged.substring(0, logged.indexOf(']') + 1);
		// Foo is not served, so the request gets 404. The next check asserts that no message with
		// tx's prefix names 'Foo'.
		assertEquals(404, get("Foo/1").statusCode());
		assertTrue(LOG.stream().noneMatch(m -> m.startsWith(tx) && m.contains("'Foo'")), String.valueOf(LOG));
	}

	@Test
	void gpPracticeWithoutLocationOrganisationStillGivesTheOrganisation() throws Exception {
		// Unmarshals a person whose gPPractice element is empty, so it has no location
		// organisation.
		JAXBElement<COMTMT000016GB01Person> person = JAXBContext.newInstance(COMTMT000016GB01Person.class).createUnmarshaller().unmarshal(
				new StreamSource(new StringReader("<patientPerson xmlns='urn:hl7-org:v3'><gPPractice/></patientPerson>")), COMTMT000016GB01Person.class);
		// With null as the second argument, the mapper must still return an Organization with a
		// meta profile.
		assertTrue(new FhirOrganisationResource().createOrganisationResourceFromGetPatientDetails(person, null).getMeta().hasProfile());
	}
}
