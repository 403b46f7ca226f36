/*
 * Stand-in for the maker's SOAP library (outside code, not part of this project): a SOAP fault
 * received from a service, with its reason and code.
 */
package com.lanbelor.soap.exception;

public class SoapFaultException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String code;
	private final String reason;

	public SoapFaultException(String code, String reason) {
		super(code + ": " + reason);
		this.code = code;
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}

	public String getCode() {
		return code;
	}
}
