/*
 * Stand-in for the maker's code-system framework: a required configuration item is missing.
 */
package com.lanbelor.codesystem.exception;

public class CodeSystemItemNotFoundException extends CodeSystemException {
	private static final long serialVersionUID = 1L;

	public CodeSystemItemNotFoundException(String message) {
		super(message);
	}
}
