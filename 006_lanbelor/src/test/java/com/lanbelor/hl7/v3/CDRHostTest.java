/*
 * Runs a complete feed cycle through a started host. A FHIR server on a free port receives the CDR
 * writes, and the test posts add, revise and nullify patient feeds as SOAP requests, reading the
 * patient back through a FHIR client after each one. A merge feed is expected to be refused. The
 * server's URL is put into the cdr.fhir.url system property before the host starts and is cleared
 * afterwards.
 */
package com.lanbelor.hl7.v3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.fhir.mapping.FhirUtils;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.stubs.audit.FhirAuditServer;
import com.lanbelor.susi.host.SusiHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.model.dstu2.resource.Patient;
import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

/** CDRHandler of conf/hl7v3-host.xml (service cdr) against the FHIR DSTU2 server stand-in. */
class CDRHostTest {

	/**
	 * Posts the body, wrapped in a SOAP envelope, to the host's cdr path and names the interaction
	 * in the action parameter of the content type.
	 */
	private static HttpResponse<String> post(SusiHost host, String interaction, String body) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.port() + "/cdr"))
				.header("Content-Type", "application/soap+xml; charset=utf-8; action=\"urn:hl7-org:v3:" + interaction + "\"")
				.POST(HttpRequest.BodyPublishers.ofString(V3HostTest.envelope("urn:uuid:rq-cdr", body))).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Passes only for an accept acknowledgement with code AA that also contains the FEED1
	 * extension; the body serves as the failure message.
	 */
	private static void assertAcknowledged(HttpResponse<String> ack) {
		assertTrue(ack.body().contains("MCCI_IN000002UV01") && ack.body().contains("<typeCode code=\"AA\"/>") && ack.body().contains("extension=\"FEED1\""), ack.body());
	}

	@Test
	void addReviseAndNullifyCreateUpdateAndDeleteThePatientOnTheCdr() throws Throwable {
		String add = Files.readString(Paths.get("src/test/resources/PRPA_IN201301UV02.xml"));
		try (FhirAuditServer cdr = new FhirAuditServer(0)) {
			System.setProperty("cdr.fhir.url", cdr.getBaseUrl());
			SusiHost host = SusiHost.start(Paths.get("conf/hl7v3-host.xml"), 0);
			try {
				IGenericClient fhir = FhirContext.forDstu2().newRestfulGenericClient(cdr.getBaseUrl());
				String id = FhirUtils.encodeResourceId(IdentifierCreator.createIdentifier("1.2.3.4", "PID1"));

				assertAcknowledged(post(host, "PRPA_IN201301UV02", add));
				Patient patient = fhir.read().resource(Patient.class).withId(id).execute();
				assertEquals("urn:oid:1.2.3.4", patient.getIdentifierFirstRep().getSystem());
				assertEquals("PID1", patient.getIdentifierFirstRep().getValue());
				assertEquals("Jones", patient.getNameFirstRep().getFamilyAsSingleString());
				assertEquals("Jim", patient.getNameFirstRep().getGivenAsSingleString());

				// Renaming 201301 to 201302 throughout turns the add into a revise, and the given
				// name changes to James.
				String revise = add.replace("201301", "201302").replace("<given>Jim</given>", "<given>James</given>");
				assertAcknowledged(post(host, "PRPA_IN201302UV02", revise));
				assertEquals("James", fhir.read().resource(Patient.class).withId(id).execute().getNameFirstRep().getGivenAsSingleString());

				assertAcknowledged(post(host, "PRPA_IN201303UV02", add.replace("201301", "201303")));
				// After the nullify, the patient can no longer be read.
				assertThrows(ResourceNotFoundException.class, () -> fhir.read().resource(Patient.class).withId(id).execute());

				// other feeds (a merge) are refused with an error acknowledgement
				HttpResponse<String> nak = post(host, "PRPA_IN201304UV02", add);
				assertTrue(nak.body().contains("<typeCode code=\"AE\"/>") && nak.body().contains("V3-PROCESSING-FAILED"), nak.body());
			} finally {
				host.close();
				System.clearProperty("cdr.fhir.url");
			}
		}
	}
}
