package com.lanbelor.audit.transition;

/**
 * The coded PurposeOfUse element of an audit message.
 */
public class PurposeOfUseType extends CodedType {

	public PurposeOfUseType(CodedValueType codedValues) {
		super(codedValues);
	}
}
