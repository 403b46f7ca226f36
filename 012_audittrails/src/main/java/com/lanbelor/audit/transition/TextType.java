package com.lanbelor.audit.transition;

/**
 * An audit message element carrying one text value.
 */
public abstract class TextType {

	private final String value;

	protected TextType(String text) {
		this.value = text;
	}

	public String getValue() {
		return value;
	}
}
