/*
 * Checks that RESTFulATNAClient queries a FHIR audit server by date range and patient and turns
 * the matching AuditEvent resources into AuditMessage documents. A local FHIR server on a free
 * port holds three events that differ in patient or in time. The client reads its configuration
 * from an XML file written into a temp directory named by the susi.cs.dir property, and the url
 * placeholder in that file is filled from the audit.fhir.base property.
 */
package com.lanbelor.audit.client.restfulatna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ca.uhn.fhir.model.api.TemporalPrecisionEnum;
import ca.uhn.fhir.model.dstu2.composite.CodingDt;
import ca.uhn.fhir.model.dstu2.resource.AuditEvent;
import ca.uhn.fhir.model.dstu2.resource.Bundle;

import com.lanbelor.codesystem.model.CS;
import com.lanbelor.restfulatna.client.configuration.cs.RESTFulATNAClientConfiguration;
import com.lanbelor.stubs.audit.FhirAuditServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class RESTFulATNAClientTest {

	@TempDir
	Path dir;

	/**
	 * Builds a successful event with one requesting participant and one object pointing at
	 * Patient/<patient>; the user ID later shows which event came back.
	 */
	static AuditEvent event(String when, String patient, String user) {
		AuditEvent ae = new AuditEvent();
		ae.getEvent().setType(new CodingDt("http://dicom.nema.org/resources/ontology/DCM", "110110"))
				.setDateTime(Date.from(Instant.parse(when)), TemporalPrecisionEnum.SECOND).setOutcome(
						ca.uhn.fhir.model.dstu2.valueset.AuditEventOutcomeEnum.SUCCESS);
		ae.addParticipant().setRequestor(true).getUserId().setValue(user);
		ae.getSource().getIdentifier().setValue("source");
		ae.addObject().setReference(new ca.uhn.fhir.model.dstu2.composite.ResourceReferenceDt("Patient/" + patient))
				.getIdentifier().setValue(patient);
		return ae;
	}

	/**
	 * Only dstuVersion changes between calls, while both timeouts stay at 5000 and the service url
	 * stays a property placeholder.
	 */
	static String config(int dstuVersion) {
		return "<SusiCfg key=\"RESTFulATNAClientConfig\"><RESTFulATNAClientConfig connectTimeout=\"5000\""
				+ " socketTimeout=\"5000\" dstuVersion=\"" + dstuVersion + "\" dateFromFormat=\"day\""
				+ " dateToFormat=\"day\" encode=\"json\"><WSE key=\"TCP\" url=\"${audit.fhir.base}\"/>"
				+ "</RESTFulATNAClientConfig></SusiCfg>";
	}

	@Test
	void queryReturnsTheAuditsOfRangeAndPatientAsAuditDocuments() throws Exception {
		try (FhirAuditServer server = new FhirAuditServer(0)) {
			server.add(event("2024-01-10T12:00:00Z", "123", "wanted"));
			server.add(event("2024-01-10T12:00:00Z", "999", "other patient"));
			server.add(event("2024-02-10T12:00:00Z", "123", "too late"));
			Path file = dir.resolve("RESTFulATNAClientConfig.xml");
			Files.writeString(file, config(3));
			System.setProperty("susi.cs.dir", dir.toString());
			System.setProperty("audit.fhir.base", server.getBaseUrl());
			// With dstuVersion 3 in the file, getInstance rejects the configuration with
			// IllegalArgumentException.
			assertThrows(IllegalArgumentException.class, RESTFulATNAClient::getInstance);

			Files.writeString(file, config(2));
			((CS) RESTFulATNAClientConfiguration.getSusiCfg()).reload();
			RESTFulATNAClient client = RESTFulATNAClient.getInstance();
			// The range spans one day around the first two events, so only the event for patient
			// 123 matches; the other patient's event and the later event are left out.
			Bundle found = client.query(Date.from(Instant.parse("2024-01-09T12:00:00Z")),
					Date.from(Instant.parse("2024-01-11T12:00:00Z")), "123");
			assertEquals(1, found.getEntry().size());
			List<Document> audits = client.getAuditsXml(found);
			assertEquals(1, audits.size());
			Element root = audits.get(0).getDocumentElement();
			assertEquals("AuditMessage", root.getTagName());
			// The converted participant's user ID confirms the right event came back, and the
			// patient identifier ends up in ParticipantObjectID.
			assertEquals("wanted", ((Element) root.getElementsByTagName("ActiveParticipant").item(0)).getAttribute("UserID"));
			assertEquals("123", ((Element) root.getElementsByTagName("ParticipantObjectIdentification").item(0))
					.getAttribute("ParticipantObjectID"));
		}
	}
}
