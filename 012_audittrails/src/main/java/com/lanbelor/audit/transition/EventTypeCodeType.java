package com.lanbelor.audit.transition;

/**
 * The coded EventTypeCode element of an audit message.
 */
public class EventTypeCodeType extends CodedType {

	public EventTypeCodeType(CodedValueType codedValues) {
		super(codedValues);
	}
}
