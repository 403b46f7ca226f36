package com.lanbelor.audit.transition;

/**
 * The EventOutcomeDescription element of an audit message.
 */
public class EventOutcomeDescriptionType extends TextType {

	public EventOutcomeDescriptionType(String text) {
		super(text);
	}
}
