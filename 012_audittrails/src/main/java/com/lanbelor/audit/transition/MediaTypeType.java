package com.lanbelor.audit.transition;

/**
 * The coded MediaType element of an audit message.
 */
public class MediaTypeType extends CodedType {

	public MediaTypeType(CodedValueType codedValues) {
		super(codedValues);
	}
}
