/*
 * Enumerates the HL7 V3 message types for PIX record feeds and patient demographics queries. Each
 * constant holds the URN action identifier that id() returns and toString() prefixes with the
 * constant name.
 */
package com.lanbelor.hl7.v3.define;

public enum HL7V3MessageID {
	ITI44_PIX_RECORD_ADDED("urn:hl7-org:v3:PRPA_IN201301UV02"), ITI44_PIX_RECORD_REVISED(
			"urn:hl7-org:v3:PRPA_IN201302UV02"), ITI44_PIX_DUPLICATE_RESOLVED(
					"urn:hl7-org:v3:PRPA_IN201304UV02"), ITI55_PD_QUERY(
							"urn:hl7-org:v3:PRPA_IN201305UV02"), ITI55_PD_CONTINUE(
									"urn:hl7-org:v3:QUQI_IN000003UV01_Continue"), ITI55_PD_CANCEL(
											"urn:hl7-org:v3:QUQI_IN000003UV01_Cancel");

	private String messageId = null;

	HL7V3MessageID(final String messageId) {
		this.messageId = messageId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// For example, ITI55_PD_QUERY prints as "ITI55_PD_QUERY:
		// urn:hl7-org:v3:PRPA_IN201305UV02".
		return name() + ": " + this.messageId;
	}

	/**
	 * @return the messageId
	 */
	public String id() {
		return this.messageId;
	}
}
