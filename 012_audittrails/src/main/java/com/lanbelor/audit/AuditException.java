package com.lanbelor.audit;

/**
 * Raised when an audit message cannot be built or converted.
 */
public class AuditException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuditException(String message, Throwable cause) {
		super(message, cause);
	}
}
