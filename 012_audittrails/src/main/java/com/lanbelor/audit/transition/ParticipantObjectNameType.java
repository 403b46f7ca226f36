package com.lanbelor.audit.transition;

/**
 * The ParticipantObjectName element of an audit message.
 */
public class ParticipantObjectNameType extends TextType {

	public ParticipantObjectNameType(String text) {
		super(text);
	}
}
