/*
 * Collects the findings of one validation in three lists that HL7V3Validator fills through the
 * getters. The getters return the live lists, not copies.
 */
package com.lanbelor.hl7v3.validator;

import java.util.ArrayList;
import java.util.List;

/**
 * The findings of an XML Schema validation by severity; valid when there is no error or fatal error.
 */
public class ValidationReport {
	private final List<ValidationResult> warnings = new ArrayList<>();
	private final List<ValidationResult> errors = new ArrayList<>();
	private final List<ValidationResult> fatalErrors = new ArrayList<>();

	/**
	 * Warnings never make a message invalid; only errors and fatal errors do.
	 */
	public boolean isValid() {
		return errors.isEmpty() && fatalErrors.isEmpty();
	}

	public List<ValidationResult> getWarnings() {
		return warnings;
	}

	public List<ValidationResult> getErrors() {
		return errors;
	}

	public List<ValidationResult> getFatalErrors() {
		return fatalErrors;
	}

	@Override
	public String toString() {
		// Lists findings by falling severity, one per line, after the valid/NOT valid verdict.
		StringBuilder sb = new StringBuilder(isValid() ? "valid" : "NOT valid");
		fatalErrors.forEach(r -> sb.append("\nFATAL ").append(r));
		errors.forEach(r -> sb.append("\nERROR ").append(r));
		warnings.forEach(r -> sb.append("\nWARNING ").append(r));
		return sb.toString();
	}
}
