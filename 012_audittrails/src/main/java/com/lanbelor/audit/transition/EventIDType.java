package com.lanbelor.audit.transition;

/**
 * The coded EventID element of an audit message.
 */
public class EventIDType extends CodedType {

	public EventIDType(CodedValueType codedValues) {
		super(codedValues);
	}
}
