package com.lanbelor.hl7v3.clients;

/**
 * How a PIX manager applies a revised record (PRPA_IN201302UV02); sent as reason code of the
 * control act.
 */
public enum UpdateReasonCode {
	/** The record sent replaces the stored one. */
	OVERLAY
}
