/*
 * Tests the R4 FhirMessageMapper, which reads a PMIR message bundle and builds v3 feed messages. A
 * POST gives a record-added message, and a PUT or DELETE a record-revised one. An inactive patient
 * linked to a survivor gives either a merge message or a terminated revision, depending on the v3
 * merge setting. The tests also check how the header maps into sender and receiver, and that the
 * constructor rejects bundles of the wrong shape.
 */
package com.lanbelor.fhir.mapping.r4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanbelor.fhir.mapping.FhirUtils;
import com.lanbelor.fhir.mapping.V3Patients;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.interfaces.configuration.UpdateMode;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02PersonalRelationship;
import com.lanbelor.hl7v3.ws.common.PRPAMT201303UV02Patient;
import com.lanbelor.hl7v3.ws.interfaces.Message;

import java.util.List;
import java.util.stream.Collectors;

import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.MessageHeader;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.UriType;
import org.junit.jupiter.api.Test;

class FhirMessageMapperTest {

	/**
	 * Survivor id 1.2.3/S9, encoded into the link reference and expected back as the survivor.
	 */
	private static final II SURVIVOR = IdentifierCreator.createIdentifier("1.2.3", "S9");

	/**
	 * Two identifiers and one name, without a resource id; the other builders start from this.
	 */
	private static Patient patient() {
		Patient p = new Patient();
		p.addIdentifier().setSystem("urn:oid:1.2.3").setValue("A1");
		p.addIdentifier().setSystem("urn:oid:9.9.9").setValue("B2");
		p.addName().setFamily("Muster").addGiven("Jim");
		return p;
	}

	private static Patient retired() {
		Patient p = patient();
		p.setActive(false);
		// a link by reference only: its (empty) identifier must not give the survivor id
		p.addLink().getOther().setReference("Patient/" + FhirUtils.encodeResourceId(SURVIVOR));
		return p;
	}

	/**
	 * Builds a message bundle whose first entry is the MessageHeader and whose second is a history
	 * bundle. That bundle has one entry holding the patient and the HTTP verb; the rejection test
	 * relies on these positions.
	 */
	private static Bundle pmir(Bundle.HTTPVerb verb, Patient patient) {
		MessageHeader header = new MessageHeader();
		header.setEvent(new UriType("urn:ihe:iti:pmir:2019:patient-feed"));
		// Per the asserts below, the source endpoint becomes the sender device id and the sender
		// identifier becomes its organisation id.
		header.getSource().setEndpoint("urn:oid:1.1.1").setName("SRC");
		header.getSender().getIdentifier().setSystem("urn:ietf:rfc:3986").setValue("2.2.2");
		// The destination target identifier becomes the receiver device id and the destination
		// endpoint its organisation id; the "urn:oid:" prefix is dropped in both.
		header.addDestination().setEndpoint("urn:oid:3.3.3").setName("DST").getTarget().getIdentifier().setSystem("urn:ietf:rfc:3986").setValue("urn:oid:4.4.4");
		Bundle history = new Bundle().setType(Bundle.BundleType.HISTORY);
		history.addEntry().setResource(patient).getRequest().setMethod(verb);
		Bundle message = new Bundle().setType(Bundle.BundleType.MESSAGE);
		message.addEntry().setResource(header);
		message.addEntry().setResource(history);
		return message;
	}

	/**
	 * Configuration with source domain 1.2.3 and no required resource id; only the first patient
	 * resource is converted, with the given update mode, which may be null.
	 */
	private static Message feed(Bundle.HTTPVerb verb, Patient patient, boolean v3Merge, UpdateMode mode) throws Exception {
		FhirMessageMapper mapper = new FhirMessageMapper(pmir(verb, patient), V3Patients.configuration("1.2.3", false, v3Merge));
		return mapper.createFeedMessage(mapper.getPatientResources().get(0), mode);
	}

	private static List<String> reasons(Message m) {
		return m.getControlActProcess().getReasonCode().stream().map(c -> c.getCode()).collect(Collectors.toList());
	}

	private static List<String> ids(List<? extends II> ids) {
		// Ids as "root:extension"; a missing extension prints as "null", as in "1.1.1:null".
		return ids.stream().map(id -> id.getRoot() + ":" + id.getExtension()).collect(Collectors.toList());
	}

	private static PRPAMT201302UV02Patient revised(Message m) {
		// Casts without a check, so use it only on a record-revised message.
		return ((PRPAIN201302UV02) m).getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient();
	}

	@Test
	void postGivesRecordAddedWithHeader() throws Exception {
		// With update mode AU, the reasons are REQUERY followed by AU.
		Message m = feed(Bundle.HTTPVerb.POST, patient(), false, UpdateMode.AU);
		PRPAIN201301UV02 added = (PRPAIN201301UV02) m;

		assertEquals(List.of("REQUERY", "AU"), reasons(m));
		assertEquals(List.of("1.2.3:A1", "9.9.9:B2"), ids(added.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient().getId()));
		assertEquals(List.of("1.1.1:null"), ids(m.getSender().getDevice().getId()));
		assertEquals(List.of("2.2.2:null"), ids(m.getSender().getDevice().getAsAgent().getValue().getRepresentedOrganization().getValue().getId()));
		assertEquals(List.of("4.4.4:null"), ids(m.getReceiver().get(0).getDevice().getId()));
		assertEquals(List.of("3.3.3:null"), ids(m.getReceiver().get(0).getDevice().getAsAgent().getValue().getRepresentedOrganization().getValue().getId()));
	}

	@Test
	void putAndDeleteGiveRecordRevised() throws Exception {
		// a resource id of a source domain that the identifiers lack is added as patient id
		Patient p = patient();
		p.setId("Patient/" + FhirUtils.encodeResourceId(IdentifierCreator.createIdentifier("1.2.3", "Z7")));
		// Without an update mode, REQUERY is the only reason.
		Message put = feed(Bundle.HTTPVerb.PUT, p, false, null);
		assertEquals(List.of("REQUERY"), reasons(put));
		assertEquals(List.of("1.2.3:Z7", "1.2.3:A1", "9.9.9:B2"), ids(revised(put).getId()));

		// the patient is converted once: its ids and names are not doubled
		p = patient();
		p.setId("Patient/" + FhirUtils.encodeResourceId(IdentifierCreator.createIdentifier("1.2.3", "A1")));
		// A DELETE is sent as a revision with reason OVERLAY before REQUERY and status terminated.
		Message delete = feed(Bundle.HTTPVerb.DELETE, p, false, null);
		assertEquals(List.of("OVERLAY", "REQUERY"), reasons(delete));
		assertEquals("terminated", revised(delete).getStatusCode().getCode());
		assertEquals(List.of("1.2.3:A1", "9.9.9:B2"), ids(revised(delete).getId()));
		assertEquals(1, revised(delete).getPatientPerson().getValue().getName().size());
	}

	@Test
	void inactiveLinkedPatientGivesMerge() throws Exception {
		// With v3 merge on, the retired patient becomes a merge: the survivor id S9 goes into the
		// subject, and the retired patient's ids into the prior registration.
		Message merge = feed(Bundle.HTTPVerb.PUT, retired(), true, null);
		PRPAMT201303UV02Patient survivor = ((PRPAIN201304UV02) merge).getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient();
		assertEquals(List.of("1.2.3:S9"), ids(survivor.getId()));
		assertEquals(List.of("1.2.3:A1", "9.9.9:B2"), ids(((PRPAIN201304UV02) merge).getControlActProcess().getSubject().get(0).getRegistrationEvent()
				.getReplacementOf().get(0).getPriorRegistration().getSubject1().getValue().getPriorRegisteredRole().getId()));
		assertEquals(List.of("REQUERY"), reasons(merge));

		// With v3 merge off, the same patient gives a terminated revision whose personal
		// relationship of code RPLC points to the survivor.
		Message overlay = feed(Bundle.HTTPVerb.PUT, retired(), false, null);
		assertEquals(List.of("OVERLAY", "REQUERY"), reasons(overlay));
		assertEquals("terminated", revised(overlay).getStatusCode().getCode());
		assertEquals(List.of("1.2.3:A1", "9.9.9:B2"), ids(revised(overlay).getId()));
		PRPAMT201302UV02PersonalRelationship replaced = revised(overlay).getPatientPerson().getValue().getPersonalRelationship().get(0);
		assertEquals("RPLC", replaced.getCode().getCode());
		assertEquals(List.of("1.2.3:S9"), ids(replaced.getId()));
	}

	@Test
	void rejectsBundlesOfTheWrongShape() {
		// Removing the history entry, changing the event URI and replacing the patient with
		// another resource type must each make the constructor throw IllegalArgumentException.
		Bundle oneEntry = pmir(Bundle.HTTPVerb.POST, patient());
		oneEntry.getEntry().remove(1);
		assertThrows(IllegalArgumentException.class, () -> new FhirMessageMapper(oneEntry, null));
		Bundle otherEvent = pmir(Bundle.HTTPVerb.POST, patient());
		((MessageHeader) otherEvent.getEntry().get(0).getResource()).setEvent(new UriType("urn:other"));
		assertThrows(IllegalArgumentException.class, () -> new FhirMessageMapper(otherEvent, null));
		Bundle noPatient = pmir(Bundle.HTTPVerb.POST, patient());
		((Bundle) noPatient.getEntry().get(1).getResource()).getEntryFirstRep().setResource(new MessageHeader());
		assertThrows(IllegalArgumentException.class, () -> new FhirMessageMapper(noPatient, null));
	}
}
