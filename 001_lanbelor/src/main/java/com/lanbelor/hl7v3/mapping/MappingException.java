/*
 * Checked exception thrown by the mappers and segment converters, often wrapping an HL7 parsing
 * error as its cause.
 */
package com.lanbelor.hl7v3.mapping;

/**
 * Thrown when a message cannot be mapped.
 */
public class MappingException extends Exception {

	private static final long serialVersionUID = 1L;

	public MappingException(String message) {
		super(message);
	}

	public MappingException(String message, Throwable cause) {
		super(message, cause);
	}

	public MappingException(Throwable cause) {
		super(cause);
	}
}
