/*
 * Checks the audit mappers in both directions. QueryAudit builds an audit message with the
 * inherited Audit factory methods, and that message is mapped to DSTU3 and R4 AuditEvents. r4Event
 * builds an R4 AuditEvent that is mapped back, and a DSTU2 event is built in place. Tests vary one
 * part at a time, by nulling participants or codes or removing optional elements, to pin down how
 * each mapper treats absent data and which parts are required.
 */
package com.lanbelor.atna.restful;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.uhn.fhir.model.dstu2.composite.CodingDt;

import com.lanbelor.audit.AuditException;
import com.lanbelor.audit.dicomsupp95.Audit;
import com.lanbelor.audit.transition.ActiveParticipantList;
import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.CodedValueType;
import com.lanbelor.audit.transition.EventIDType;
import com.lanbelor.audit.transition.EventIdentificationType;
import com.lanbelor.audit.transition.EventTypeCodeList;
import com.lanbelor.audit.transition.EventTypeCodeType;
import com.lanbelor.audit.transition.ParticipantObjectIdentificationList;
import com.lanbelor.audit.transition.ParticipantObjectIdentificationType;

import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;

import org.hl7.fhir.r4.model.AuditEvent;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.StringType;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class MapperTest {

	/** A PIX query audit: two participants, a source and a patient object with a query. */
	static class QueryAudit extends Audit {
		/**
		 * Each call builds a new message, so tests can alter it freely.
		 */
		AuditMessageType build() {
			AuditMessageType msg = createAudit();
			// Outcome 4, event ID 110112 in DCM, action E, subtype ITI-9 in IHE Transactions and a
			// fixed time; there is no purpose of use.
			msg.setEventIdentification(createEvent(4, "110112", "DCM", "E", "Query", "ITI-9", "PIX Query",
					"IHE Transactions", new DateTime(1700000000000L), null, null, null));
			CodedValueType source = new CodedValueType();
			source.setCsd_code("110153");
			source.setCodeSystemName("DCM");
			LinkedList<CodedValueType> roles = new LinkedList<CodedValueType>();
			roles.add(source);
			ActiveParticipantList participants = new ActiveParticipantList();
			// The first participant has one role and the flag true, the second has no roles and
			// the flag false; the mapped agents get network types 2 and 1 in that order.
			participants.add(createActiveParticipant(roles, true, "10.0.0.1", "alt", true, "client", "user"));
			participants.add(createActiveParticipant(null, false, "server.example", null, false, "server", null));
			msg.setActiveParticipants(participants);
			// Source type 4 reappears as the R4 source type code.
			msg.setAuditSourceIdentification(createAuditSourceIdentification("source", "site", "4"));
			ParticipantObjectIdentificationList objects = new ParticipantObjectIdentificationList();
			// The id is 123^^^&1.2.3&ISO, type and role are 1, there is no lifecycle, and the
			// query is passed already Base64 encoded.
			objects.add(createParticipantObjectIdentification("123^^^&1.2.3&ISO", 1, 1, null, null, null,
					Base64.getEncoder().encodeToString("q=1".getBytes()), null, null));
			msg.setParticipantObjectIdentifications(objects);
			return msg;
		}
	}

	@Test
	void auditMessageMapsToDstu3AuditEvent() {
		org.hl7.fhir.dstu3.model.AuditEvent ae = com.lanbelor.atna.restful.dstu3.AuditToSecurityEventMapper
				.map(new QueryAudit().build());
		assertEquals("110112", ae.getType().getCode());
		assertEquals("ITI-9", ae.getSubtypeFirstRep().getCode());
		// Outcome 4 and action E keep their codes as strings.
		assertEquals("4", ae.getOutcome().toCode());
		assertEquals("E", ae.getAction().toCode());
		assertEquals(2, ae.getAgent().size());
		assertEquals("client", ae.getAgent().get(0).getUserId().getValue());
		assertEquals("110153", ae.getAgent().get(0).getRoleFirstRep().getCodingFirstRep().getCode());
		assertEquals("2", ae.getAgent().get(0).getNetwork().getType().toCode());
		assertEquals("1", ae.getAgent().get(1).getNetwork().getType().toCode());
		assertEquals("source", ae.getSource().getIdentifier().getValue());
		assertEquals("123^^^&1.2.3&ISO", ae.getEntityFirstRep().getReference().getReference());
		// The entity query holds the decoded bytes, not the Base64 text given in the fixture.
		assertEquals("q=1", new String(ae.getEntityFirstRep().getQuery()));
	}

	@Test
	void dstu3AuditEventKeepsSourceAndObjectsWithoutParticipantsOrEventIdCodes() {
		AuditMessageType msg = new QueryAudit().build();
		msg.setActiveParticipants(null);
		// An event ID without a code and no participants still map: the type stays empty while the
		// source and objects come through.
		msg.setEventIdentification(new EventIdentificationType(new EventIDType(null), null, "E", null, 0, null, null));
		org.hl7.fhir.dstu3.model.AuditEvent ae = com.lanbelor.atna.restful.dstu3.AuditToSecurityEventMapper.map(msg);
		assertTrue(ae.getType().isEmpty());
		assertEquals("source", ae.getSource().getIdentifier().getValue());
		assertEquals("123^^^&1.2.3&ISO", ae.getEntityFirstRep().getReference().getReference());
	}

	@Test
	void r4AuditEventTakesCodesWithoutSystemAndLeavesTypeUnsetWithoutCodes() {
		CodedValueType code = new CodedValueType();
		code.setCsd_code("110112");
		EventTypeCodeList subtypes = new EventTypeCodeList();
		subtypes.add(new EventTypeCodeType(code));
		AuditMessageType msg = new QueryAudit().build();
		// A code with no code system gives an R4 type whose system is null rather than a mapped
		// URI.
		msg.setEventIdentification(new EventIdentificationType(new EventIDType(code), subtypes, "E", null, 0, null, null));
		AuditEvent ae = com.lanbelor.atna.restful.r4.AuditToSecurityEventMapper.map(msg);
		assertEquals("110112", ae.getType().getCode());
		assertNull(ae.getType().getSystem());
		assertEquals("110112", ae.getSubtypeFirstRep().getCode());

		// Without an event ID code, the R4 type is left empty.
		msg.setEventIdentification(new EventIdentificationType(new EventIDType(null), null, "E", null, 0, null, null));
		assertTrue(com.lanbelor.atna.restful.r4.AuditToSecurityEventMapper.map(msg).getType().isEmpty());
	}

	@Test
	void auditMessageMapsToR4AuditEvent() {
		AuditEvent ae = com.lanbelor.atna.restful.r4.AuditToSecurityEventMapper.map(new QueryAudit().build());
		// The short names DCM and IHE Transactions from the fixture are expanded back to their
		// URIs, the reverse of what getSystemMappedValue does in the DSTU2 mapper.
		assertEquals("http://dicom.nema.org/resources/ontology/DCM", ae.getType().getSystem());
		assertEquals("urn:ihe:event-type-code", ae.getSubtypeFirstRep().getSystem());
		assertEquals("4", ae.getOutcome().toCode());
		// The Joda time of the fixture becomes the same instant as a Date.
		assertEquals(new Date(1700000000000L), ae.getRecorded());
		assertEquals("client", ae.getAgent().get(0).getWho().getIdentifier().getValue());
		assertTrue(ae.getAgent().get(0).getRequestor());
		assertEquals("source", ae.getSource().getObserver().getIdentifier().getValue());
		assertEquals("4", ae.getSource().getTypeFirstRep().getCode());
		// An object identified by CX text keeps that text as the entity identifier value.
		assertEquals("123^^^&1.2.3&ISO", ae.getEntityFirstRep().getWhat().getIdentifier().getValue());
		assertEquals("1", ae.getEntityFirstRep().getType().getCode());
	}

	/**
	 * Builds a full R4 event whose outcome is the argument, which may be null. Entity type and
	 * role carry codes without a system, and the identifier with system 1.2.3 and value 123 is
	 * expected back in CX form.
	 */
	static AuditEvent r4Event(AuditEvent.AuditEventOutcome outcome) {
		AuditEvent ae = new AuditEvent();
		ae.setType(new Coding("http://dicom.nema.org/resources/ontology/DCM", "110112", "Query"));
		ae.addSubtype(new Coding("urn:ihe:event-type-code", "ITI-21", "PDQ"));
		ae.setAction(AuditEvent.AuditEventAction.E);
		ae.setRecorded(new Date(1700000000000L));
		ae.setOutcome(outcome);
		ae.addAgent().setRequestor(true).setWho(new org.hl7.fhir.r4.model.Reference()
				.setIdentifier(new Identifier().setValue("client"))).getNetwork().setAddress("10.0.0.1");
		ae.getSource().setSite("site").getObserver().setIdentifier(new Identifier().setValue("source"));
		AuditEvent.AuditEventEntityComponent entity = ae.addEntity();
		entity.getWhat().setIdentifier(new Identifier().setSystem("1.2.3").setValue("123"));
		entity.setType(new Coding(null, "1", null)).setRole(new Coding(null, "1", null));
		entity.setQuery("q=1".getBytes());
		return ae;
	}

	@Test
	void r4AuditEventMapsToAuditMessageKeepingEachOutcome() throws Exception {
		AuditMessageType msg = new com.lanbelor.atna.restful.r4.SecurityEventToAuditMapper()
				.map(r4Event(AuditEvent.AuditEventOutcome._8));
		// Outcome 8 maps to indicator 8; the checks below also cover 12 and 0, so each R4 outcome
		// code keeps its number.
		assertEquals(8, msg.getEventIdentification().getEventOutcomeIndicator());
		// The DICOM URI of the event type is shortened to DCM.
		assertEquals("DCM", msg.getEventIdentification().getEventId().getValues().getCodeSystemName());
		assertEquals("ITI-21", msg.getEventIdentification().getEventTypeCodeList().get(0).getValues().getCsd_code());
		assertEquals("E", msg.getEventIdentification().getEventActionCodes());
		assertEquals("client", msg.getActiveParticipantList().get(0).getUserID());
		assertEquals("source", msg.getAuditSourceIdentification().getAuditSourceId());
		ParticipantObjectIdentificationType po = msg.getParticipantObjectIdentificationList().get(0);
		assertEquals("123^^^&1.2.3&ISO", po.getParticipantObjectID());
		// The entity has no lifecycle, which shows up as -1.
		assertEquals(-1, po.getParticipantObjectDataLifeCycle());
		// The DOM form carries the outcome as an attribute and the query as Base64 text of the raw
		// bytes.
		Element dom = msg.getDOM();
		assertEquals("8", ((Element) dom.getElementsByTagName("EventIdentification").item(0))
				.getAttribute("EventOutcomeIndicator"));
		assertEquals(Base64.getEncoder().encodeToString("q=1".getBytes()),
				dom.getElementsByTagName("ParticipantObjectQuery").item(0).getTextContent());

		assertEquals(12, new com.lanbelor.atna.restful.r4.SecurityEventToAuditMapper()
				.map(r4Event(AuditEvent.AuditEventOutcome._12)).getEventIdentification().getEventOutcomeIndicator());
		assertEquals(0, new com.lanbelor.atna.restful.r4.SecurityEventToAuditMapper()
				.map(r4Event(AuditEvent.AuditEventOutcome._0)).getEventIdentification().getEventOutcomeIndicator());
	}

	@Test
	void r4AuditEventMapsWithoutItsOptionalParts() throws Exception {
		// This event has a null outcome, no action and no subtypes. It also has a purpose of use
		// with text but no coding, an agent type with text only, and a detail that holds a string.
		AuditEvent ae = r4Event(null);
		ae.setAction(null).getSubtype().clear();
		ae.addPurposeOfEvent().setText("treatment");
		ae.getAgentFirstRep().getType().setText("user");
		ae.getEntityFirstRep().addDetail().setType("ihe:homeCommunityID").setValue(new StringType("urn:oid:1.2.3"));
		AuditMessageType msg = new com.lanbelor.atna.restful.r4.SecurityEventToAuditMapper().map(ae);
		// A missing outcome becomes 0, and a purpose with no coding adds nothing to the purpose of
		// use list.
		assertEquals(0, msg.getEventIdentification().getEventOutcomeIndicator());
		assertEquals(0, msg.getEventIdentification().getEventTypeCodeList().getSize());
		assertEquals(0, msg.getEventIdentification().getPurposeOfUseList().getSize());
		// A string detail value is Base64 encoded from its text.
		assertEquals(Base64.getEncoder().encodeToString("urn:oid:1.2.3".getBytes()),
				msg.getParticipantObjectIdentificationList().get(0).getParticipantObjectDetailList().get(0).getValue());
	}

	@Test
	void r4AuditEventWithoutAgentIsRejected() {
		AuditEvent ae = r4Event(AuditEvent.AuditEventOutcome._0);
		// An empty agent list counts as missing and fails with the message checked below.
		ae.setAgent(Collections.emptyList());
		Exception e = assertThrows(Exception.class,
				() -> new com.lanbelor.atna.restful.r4.SecurityEventToAuditMapper().map(ae));
		assertEquals("AuditEvent.agent is null!", e.getMessage());
	}

	@Test
	void dstu2AuditEventMapsToAuditMessageAndNeedsAParticipant() throws Exception {
		ca.uhn.fhir.model.dstu2.resource.AuditEvent ae = new ca.uhn.fhir.model.dstu2.resource.AuditEvent();
		ae.getEvent().setType(new CodingDt("http://dicom.nema.org/resources/ontology/DCM", "110112"))
				.setDateTime(new Date(1700000000000L), ca.uhn.fhir.model.api.TemporalPrecisionEnum.SECOND)
				.setOutcome(ca.uhn.fhir.model.dstu2.valueset.AuditEventOutcomeEnum.SERIOUS_FAILURE);
		ae.getSource().getIdentifier().setValue("source");
		ca.uhn.fhir.model.dstu2.resource.AuditEvent.ObjectElement object = ae.addObject();
		object.getIdentifier().setValue("123");
		object.setType(new CodingDt(null, "1"));
		// Without any participant, the DSTU2 mapper refuses the event.
		assertThrows(AuditException.class, () -> new com.lanbelor.atna.restful.dstu2.SecurityEventToAuditMapper().map(ae));

		// Adding one requestor participant is enough for the mapping to succeed.
		ae.addParticipant().setRequestor(true).getUserId().setValue("client");
		AuditMessageType msg = new com.lanbelor.atna.restful.dstu2.SecurityEventToAuditMapper().map(ae);
		// Serious failure arrives as 8.
		assertEquals(8, msg.getEventIdentification().getEventOutcomeIndicator());
		assertEquals("DCM", msg.getEventIdentification().getEventId().getValues().getCodeSystemName());
		assertTrue(msg.getActiveParticipantList().get(0).userIsRequestor());
		assertEquals("source", msg.getAuditSourceIdentification().getAuditSourceId());
		// The object type code 1 is parsed to the number 1.
		assertEquals(1, msg.getParticipantObjectIdentificationList().get(0).getParticipantObjectTypeCode());
	}
}
