/*
 * Holds the four parts of an audit message and renders them as XML. The setters replace whole
 * parts. getDOM reads the parts when it is called and builds a new Document each time, so later
 * changes show only in later renders. A part left null is skipped, and elements appear in the
 * order the code appends them: event identification, participants, source, then participant
 * objects.
 */
package com.lanbelor.audit.transition;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An audit message as DICOM PS3.15 A.5 defines it (AuditMessage). getDOM renders it as XML.
 */
public class AuditMessageType {

	/**
	 * Each part starts null, so an instance with nothing set renders as a bare AuditMessage
	 * element.
	 */
	private EventIdentificationType eventIdentification;

	private ActiveParticipantList activeParticipantList;

	private AuditSourceIdentificationType auditSourceIdentification;

	private ParticipantObjectIdentificationList participantObjectIdentificationList;

	public EventIdentificationType getEventIdentification() {
		return eventIdentification;
	}

	public void setEventIdentification(EventIdentificationType event) {
		this.eventIdentification = event;
	}

	public ActiveParticipantList getActiveParticipantList() {
		return activeParticipantList;
	}

	public void setActiveParticipants(ActiveParticipantList participants) {
		this.activeParticipantList = participants;
	}

	public AuditSourceIdentificationType getAuditSourceIdentification() {
		return auditSourceIdentification;
	}

	public void setAuditSourceIdentification(AuditSourceIdentificationType source) {
		this.auditSourceIdentification = source;
	}

	public ParticipantObjectIdentificationList getParticipantObjectIdentificationList() {
		return participantObjectIdentificationList;
	}

	public void setParticipantObjectIdentifications(ParticipantObjectIdentificationList objects) {
		this.participantObjectIdentificationList = objects;
	}

	/**
	 * Renders the message as the AuditMessage element of a new Document (its document element).
	 */
	public Element getDOM() {
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			doc = dbf.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			// A factory that cannot be configured is reported unchecked, so getDOM declares no
			// checked exception.
			throw new IllegalStateException(e);
		}
		// The root becomes the document element, and getDOM returns it. Callers reach the Document
		// through getOwnerDocument.
		Element root = doc.createElement("AuditMessage");
		doc.appendChild(root);
		EventIdentificationType ei = eventIdentification;
		if (ei != null) {
			Element e = child(root, "EventIdentification");
			attr(e, "EventActionCode", ei.getEventActionCodes());
			// Null values leave no attribute. The date is written with Joda's DateTime.toString,
			// which is ISO 8601.
			attr(e, "EventDateTime", ei.getEventDateTime() == null ? null : ei.getEventDateTime().toString());
			// The indicator is a primitive and is always written. For example, NOMINAL_SUCCESS 0
			// gives "0" and MAJOR_FAILURE 12 gives "12".
			attr(e, "EventOutcomeIndicator", String.valueOf(ei.getEventOutcomeIndicator()));
			if (ei.getEventId() != null) {
				coded(e, "EventID", ei.getEventId().getValues());
			}
			// The null check sits in the loop condition, so a null list writes no EventTypeCode
			// and needs no separate guard.
			for (int i = 0; ei.getEventTypeCodeList() != null && i < ei.getEventTypeCodeList().getSize(); i++) {
				coded(e, "EventTypeCode", ei.getEventTypeCodeList().get(i).getValues());
			}
			if (ei.getEventOutcomeDescription() != null) {
				child(e, "EventOutcomeDescription").setTextContent(ei.getEventOutcomeDescription().getValue());
			}
			for (int i = 0; ei.getPurposeOfUseList() != null && i < ei.getPurposeOfUseList().getSize(); i++) {
				coded(e, "PurposeOfUse", ei.getPurposeOfUseList().get(i).getValues());
			}
		}
		for (int i = 0; activeParticipantList != null && i < activeParticipantList.getSize(); i++) {
			ActiveParticipantType ap = activeParticipantList.get(i);
			Element e = child(root, "ActiveParticipant");
			attr(e, "UserID", ap.getUserID());
			attr(e, "AlternativeUserID", ap.getAlternativeUserId());
			attr(e, "UserName", ap.getUserName());
			attr(e, "UserIsRequestor", String.valueOf(ap.userIsRequestor()));
			attr(e, "NetworkAccessPointID", ap.getNetworkAccessPointId());
			// Audit sets 0 when there is no access point id, so no attribute is written in that
			// case. A type of 2 is written as "2".
			if (ap.getNetworkAccessTypeCode() > 0) {
				attr(e, "NetworkAccessPointTypeCode", String.valueOf(ap.getNetworkAccessTypeCode()));
			}
			for (int j = 0; ap.getRoleIdCodeList() != null && j < ap.getRoleIdCodeList().getSize(); j++) {
				coded(e, "RoleIDCode", ap.getRoleIdCodeList().get(j).getValues());
			}
			// The MediaIdentifier element is written even when its type list is null or empty. It
			// then has no children.
			if (ap.getMediaIdentifier() != null) {
				Element media = child(e, "MediaIdentifier");
				MediaTypeList types = ap.getMediaIdentifier().getMediaTypeList();
				for (int j = 0; types != null && j < types.getSize(); j++) {
					coded(media, "MediaType", types.get(j).getValues());
				}
			}
		}
		AuditSourceIdentificationType source = auditSourceIdentification;
		if (source != null) {
			Element e = child(root, "AuditSourceIdentification");
			attr(e, "AuditEnterpriseSiteID", source.getAuditEnterpriseSiteId());
			attr(e, "AuditSourceID", source.getAuditSourceId());
			for (int i = 0; source.getAuditSourceTypeCodeList() != null && i < source.getAuditSourceTypeCodeList().getSize(); i++) {
				// Each source type code becomes its own child that carries only a csd-code
				// attribute, taken from the entry's value.
				attr(child(e, "AuditSourceTypeCode"), "csd-code", source.getAuditSourceTypeCodeList().get(i).getValue());
			}
		}
		for (int i = 0; participantObjectIdentificationList != null && i < participantObjectIdentificationList.getSize(); i++) {
			// Each object gets its own ParticipantObjectIdentification element, filled in by
			// objectDOM.
			objectDOM(child(root, "ParticipantObjectIdentification"), participantObjectIdentificationList.get(i));
		}
		return root;
	}

	/**
	 * -1 marks an absent code, and Audit maps a null Integer to -1. So a typeCode of 2 is written
	 * as "2", null is not written, and 0 is still written. Children follow in a fixed order: ID
	 * type code, name, query, details, then descriptions.
	 */
	private static void objectDOM(Element e, ParticipantObjectIdentificationType po) {
		attr(e, "ParticipantObjectID", po.getParticipantObjectID());
		if (po.getParticipantObjectTypeCode() != -1) {
			attr(e, "ParticipantObjectTypeCode", String.valueOf(po.getParticipantObjectTypeCode()));
		}
		if (po.getParticipantObjectTypeCodeRole() != -1) {
			attr(e, "ParticipantObjectTypeCodeRole", String.valueOf(po.getParticipantObjectTypeCodeRole()));
		}
		if (po.getParticipantObjectDataLifeCycle() != -1) {
			attr(e, "ParticipantObjectDataLifeCycle", String.valueOf(po.getParticipantObjectDataLifeCycle()));
		}
		attr(e, "ParticipantObjectSensitivity", po.getParticipantObjectSensitivity());
		if (po.getParticipantObjectIDTypeCode() != null) {
			coded(e, "ParticipantObjectIDTypeCode", po.getParticipantObjectIDTypeCode().getValues());
		}
		if (po.getParticipantObjectName() != null) {
			child(e, "ParticipantObjectName").setTextContent(po.getParticipantObjectName().getValue());
		}
		if (po.getParticipantObjectQuery() != null) {
			child(e, "ParticipantObjectQuery").setTextContent(po.getParticipantObjectQuery().getValue());
		}
		ParticipantObjectDetailList details = po.getParticipantObjectDetailList();
		for (int j = 0; details != null && j < details.getSize(); j++) {
			Element d = child(e, "ParticipantObjectDetail");
			attr(d, "type", details.get(j).getType());
			attr(d, "value", details.get(j).getValue());
		}
		ParticipantObjectDescriptionList descriptions = po.getParticipantObjectDescriptionList();
		for (int j = 0; descriptions != null && j < descriptions.getSize(); j++) {
			child(e, "ParticipantObjectDescription").setTextContent(descriptions.get(j).getValue());
		}
	}

	/**
	 * The element is created in the parent's owner document and appended last, so the order of
	 * calls is the order of elements.
	 */
	private static Element child(Element parent, String name) {
		Element e = parent.getOwnerDocument().createElement(name);
		parent.appendChild(e);
		return e;
	}

	/**
	 * Only null is skipped; an empty string still produces the attribute.
	 */
	private static void attr(Element e, String name, String value) {
		if (value != null) {
			e.setAttribute(name, value);
		}
	}

	/**
	 * The element is added even when cv is null, leaving it empty. Its three attributes are each
	 * dropped when null.
	 */
	private static void coded(Element parent, String name, CodedValueType cv) {
		Element e = child(parent, name);
		if (cv != null) {
			attr(e, "csd-code", cv.getCsd_code());
			attr(e, "codeSystemName", cv.getCodeSystemName());
			attr(e, "originalText", cv.getOriginalText());
		}
	}
}
