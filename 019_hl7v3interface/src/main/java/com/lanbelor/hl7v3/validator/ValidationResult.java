package com.lanbelor.hl7v3.validator;

/**
 * One finding of an XML Schema validation: where (XPath of the element) and what.
 */
public class ValidationResult {
	private final String xpath;
	private final String cause;

	public ValidationResult(String xpath, String cause) {
		this.xpath = xpath;
		this.cause = cause;
	}

	public String getXpath() {
		return xpath;
	}

	public String getCause() {
		return cause;
	}

	@Override
	public String toString() {
		return xpath + ": " + cause;
	}
}
