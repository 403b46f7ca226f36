/*
 * Stand-in for the maker's general-purpose library (outside code, not part of this project):
 * a value that is not a valid HL7 date/time.
 */
package com.lanbelor.generalpurpose.utils.hl7.datetime;

public class DataTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataTypeException(String message) {
		super(message);
	}
}
