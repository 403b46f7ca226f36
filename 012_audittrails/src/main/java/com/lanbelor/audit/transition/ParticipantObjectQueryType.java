package com.lanbelor.audit.transition;

/**
 * The ParticipantObjectQuery element of an audit message: the query, Base64 encoded.
 */
public class ParticipantObjectQueryType extends TextType {

	public ParticipantObjectQueryType(String text) {
		super(text);
	}
}
