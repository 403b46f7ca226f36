/*
 * Builds the audit message section by section in a fixed order: event identification, active
 * participants, audit source and participant objects. Each section goes through the create methods
 * inherited from Audit and is set on the message from createAudit. Each required part is checked
 * when its section is reached, and the first missing one ends the mapping with an AuditException,
 * so no partial message is returned. Codings are flattened into a code, a mapped system name and a
 * display, and binary values into Base64 text.
 */
package com.lanbelor.atna.restful.dstu2;

import ca.uhn.fhir.model.dstu2.composite.CodeableConceptDt;
import ca.uhn.fhir.model.dstu2.composite.CodingDt;
import ca.uhn.fhir.model.dstu2.composite.IdentifierDt;
import ca.uhn.fhir.model.dstu2.resource.AuditEvent;

import com.lanbelor.audit.AuditException;
import com.lanbelor.audit.dicomsupp95.Audit;
import com.lanbelor.audit.transition.ActiveParticipantList;
import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.CodedValueType;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;
import com.lanbelor.audit.transition.ParticipantObjectIdentificationList;

import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;

import org.joda.time.DateTime;

/**
 * Converts a FHIR DSTU2 AuditEvent into an AuditMessageType, the DSTU2 twin of
 * r4.SecurityEventToAuditMapper. Requires event type and date time, at least one participant and
 * the source identifier; only the first subtype, purpose of event and source type are taken.
 */
public class SecurityEventToAuditMapper extends Audit {

	/**
	 * Throws AuditException for a missing required part or for a code that is not a number.
	 * Optional lists that are empty become null values or empty lists in the message.
	 */
	public AuditMessageType map(AuditEvent auditEvent) throws AuditException {
		AuditMessageType auditMessage = createAudit();

		// -- Event Identification
		AuditEvent.Event event = auditEvent.getEvent();
		CodingDt type = event.getType();
		if (type.isEmpty()) {
			throw new AuditException("AuditEvent.event.type is missing", null);
		}
		if (event.getDateTime() == null) {
			throw new AuditException("AuditEvent.event.dateTime is missing", null);
		}
		// A fresh empty coding replaces a missing subtype or purpose, so the getters below need no
		// null checks.
		CodingDt subtype = event.getSubtype().isEmpty() ? new CodingDt() : event.getSubtype().get(0);
		CodingDt purpose = event.getPurposeOfEvent().isEmpty() ? new CodingDt() : event.getPurposeOfEvent().get(0);
		// A missing outcome counts as nominal success; otherwise the outcome code is parsed as a
		// number, e.g. the DSTU2 serious failure code gives 8, as the test of this mapper checks.
		int outcome = event.getOutcome() == null ? EventOutcomeIndicatorCodes.NOMINAL_SUCCESS
				: number(event.getOutcome());
		auditMessage.setEventIdentification(createEvent(outcome, type.getCode(), getSystemMappedValue(type.getSystem()),
				event.getAction(), type.getDisplay(), subtype.getCode(), subtype.getDisplay(),
				getSystemMappedValue(subtype.getSystem()), new DateTime(event.getDateTime()), purpose.getCode(),
				getSystemMappedValue(purpose.getSystem()), purpose.getDisplay()));

		// -- Active Participants
		if (auditEvent.getParticipant().isEmpty()) {
			throw new AuditException("AuditEvent.participant is missing", null);
		}
		ActiveParticipantList participants = new ActiveParticipantList();
		for (AuditEvent.Participant participant : auditEvent.getParticipant()) {
			LinkedList<CodedValueType> roles = new LinkedList<CodedValueType>();
			// Only the first coding of each role is kept, and roles without any coding are
			// skipped, so the list may end up empty.
			for (CodeableConceptDt role : participant.getRole()) {
				if (!role.getCoding().isEmpty()) {
					roles.add(coded(role.getCoding().get(0)));
				}
			}
			// Network type 1 is a machine name, anything else is taken as an IP address.
			participants.add(createActiveParticipant(roles, !"1".equals(participant.getNetwork().getType()),
					participant.getNetwork().getAddress(), participant.getAltId(), participant.getRequestor(),
					participant.getUserId().getValue(), participant.getName()));
		}
		auditMessage.setActiveParticipants(participants);

		// -- Audit Source Identification
		AuditEvent.Source source = auditEvent.getSource();
		if (source.getIdentifier().isEmpty()) {
			throw new AuditException("AuditEvent.source.identifier is missing", null);
		}
		// Only the first source type code is passed on, or null when there is no type.
		auditMessage.setAuditSourceIdentification(createAuditSourceIdentification(source.getIdentifier().getValue(),
				source.getSite(), source.getType().isEmpty() ? null : source.getType().get(0).getCode()));

		// -- Participant Objects
		ParticipantObjectIdentificationList objects = new ParticipantObjectIdentificationList();
		for (AuditEvent.ObjectElement object : auditEvent.getObject()) {
			IdentifierDt identifier = object.getIdentifier();
			String id = identifier.getValue();
			// E.g. value 123 with system 1.2.3 becomes 123^^^&1.2.3&ISO. Without a system or a
			// value, the id passes through unchanged and may be null.
			if (id != null && identifier.getSystem() != null) {
				// HL7 CX with the system as ISO assigning authority, as the R4 mapper builds it
				id = id + "^^^&" + identifier.getSystem() + "&ISO";
			}
			CodedValueType idTypeCode = identifier.getType().getCoding().isEmpty() ? null
					: coded(identifier.getType().getCoding().get(0));
			HashMap<String, String> details = new HashMap<String, String>();
			// Details are keyed by type, so a later detail with the same type replaces an earlier
			// one; a null value is kept as a null entry.
			for (AuditEvent.ObjectDetail detail : object.getDetail()) {
				details.put(detail.getType(),
						detail.getValue() == null ? null : Base64.getEncoder().encodeToString(detail.getValue()));
			}
			// Type, role and lifecycle must be numeric codes or absent, and only the first
			// security label is used. The query is MIME Base64, which breaks lines after 76
			// characters, unlike the plain encoder used for details.
			objects.add(createParticipantObjectIdentification(id, code(object.getType()), code(object.getRole()),
					code(object.getLifecycle()),
					object.getSecurityLabel().isEmpty() ? null : object.getSecurityLabel().get(0).getCode(), idTypeCode,
					object.getQuery() == null ? null : Base64.getMimeEncoder().encodeToString(object.getQuery()),
					details, object.getName()));
		}
		auditMessage.setParticipantObjectIdentifications(objects);
		return auditMessage;
	}

	/**
	 * The code system is shortened through getSystemMappedValue, and the display text becomes the
	 * original text.
	 */
	private static CodedValueType coded(CodingDt coding) {
		CodedValueType cvt = new CodedValueType();
		cvt.setCsd_code(coding.getCode());
		cvt.setCodeSystemName(getSystemMappedValue(coding.getSystem()));
		cvt.setOriginalText(coding.getDisplay());
		return cvt;
	}

	/** The numeric code of a coding, null when it has none. */
	private static Integer code(CodingDt coding) throws AuditException {
		return coding.getCode() == null ? null : number(coding.getCode());
	}

	/**
	 * Wraps NumberFormatException so that a non-numeric code surfaces as an AuditException with
	 * the offending code in its message.
	 */
	private static int number(String code) throws AuditException {
		try {
			return Integer.parseInt(code);
		} catch (NumberFormatException e) {
			throw new AuditException("Not a numeric code: " + code, e);
		}
	}

	/** Shortens the known code system URIs to the names the audit message uses. */
	private static String getSystemMappedValue(String system) {
		// Checked first, because a switch on a null string throws NullPointerException.
		if (system == null) {
			return null;
		}
		switch (system) {
		case "http://dicom.nema.org/resources/ontology/DCM":
			return "DCM";
		case "urn:ihe:event-type-code":
			return "IHE Transactions";
		case "urn:ietf:rfc:3881":
			return "RFC-3881";
		// Any other system is passed through as it is.
		default:
			return system;
		}
	}
}
