package com.lanbelor.audit.transition;

/**
 * The ParticipantObjectDescription element of an audit message.
 */
public class ParticipantObjectDescriptionType extends TextType {

	public ParticipantObjectDescriptionType(String text) {
		super(text);
	}
}
