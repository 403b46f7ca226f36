package com.lanbelor.hl7v3.exception;

/**
 * Thrown when a value does not fit the HL7 v3 field it is meant for (e.g. a malformed timestamp).
 */
public class InvalidFieldException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidFieldException(String message) {
		super(message);
	}
}
