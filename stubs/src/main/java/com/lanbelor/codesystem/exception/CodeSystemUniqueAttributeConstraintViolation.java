/*
 * Stand-in for the maker's code-system framework: two settings that exclude each other are both set.
 */
package com.lanbelor.codesystem.exception;

public class CodeSystemUniqueAttributeConstraintViolation extends CodeSystemException {
	private static final long serialVersionUID = 1L;

	public CodeSystemUniqueAttributeConstraintViolation(String message) {
		super(message);
	}
}
