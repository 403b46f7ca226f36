package com.lanbelor.audit.transition;

/**
 * The EventOutcomeIndicator values of the DICOM audit message.
 */
public final class EventOutcomeIndicatorCodes {

	public static final int NOMINAL_SUCCESS = 0;

	public static final int MINOR_FAILURE = 4;

	public static final int SERIOUS_FAILURE = 8;

	public static final int MAJOR_FAILURE = 12;

	private EventOutcomeIndicatorCodes() {
	}
}
