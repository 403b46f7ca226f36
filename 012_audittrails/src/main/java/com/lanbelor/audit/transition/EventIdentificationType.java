/*
 * Immutable holder of the EventIdentification part, set once by the constructor and read by
 * AuditMessageType.getDOM through the getters. Null fields are left out of the XML.
 */
package com.lanbelor.audit.transition;

import org.joda.time.DateTime;

/**
 * The EventIdentification part of an audit message: what happened, when, and its outcome.
 */
public class EventIdentificationType {

	private final EventIDType eventId;

	private final EventTypeCodeList eventTypeCodeList;

	private final String eventActionCode;

	private final DateTime eventDateTime;

	/**
	 * Meant for the EventOutcomeIndicatorCodes values 0, 4, 8 or 12, but the constructor takes any
	 * int.
	 */
	private final int eventOutcomeIndicator;

	/**
	 * Audit.createEvent always passes null here, so no EventOutcomeDescription is written for its
	 * events.
	 */
	private final EventOutcomeDescriptionType eventOutcomeDescription;

	private final PurposeOfUseList purposeOfUseList;

	public EventIdentificationType(EventIDType id, EventTypeCodeList typeCodes, String actionCode,
			DateTime dateTime, int outcomeIndicator, EventOutcomeDescriptionType outcomeDescription,
			PurposeOfUseList purposesOfUse) {
		this.eventId = id;
		this.eventTypeCodeList = typeCodes;
		this.eventActionCode = actionCode;
		this.eventDateTime = dateTime;
		this.eventOutcomeIndicator = outcomeIndicator;
		this.eventOutcomeDescription = outcomeDescription;
		this.purposeOfUseList = purposesOfUse;
	}

	public EventIDType getEventId() {
		return eventId;
	}

	public EventTypeCodeList getEventTypeCodeList() {
		return eventTypeCodeList;
	}

	/**
	 * Returns the single action code, which getDOM writes as the EventActionCode attribute.
	 */
	public String getEventActionCodes() {
		return eventActionCode;
	}

	public DateTime getEventDateTime() {
		return eventDateTime;
	}

	public int getEventOutcomeIndicator() {
		return eventOutcomeIndicator;
	}

	public EventOutcomeDescriptionType getEventOutcomeDescription() {
		return eventOutcomeDescription;
	}

	public PurposeOfUseList getPurposeOfUseList() {
		return purposeOfUseList;
	}
}
