package com.lanbelor.audit.transition;

/**
 * The coded RoleIdCode element of an audit message.
 */
public class RoleIdCodeType extends CodedType {

	public RoleIdCodeType(CodedValueType codedValues) {
		super(codedValues);
	}
}
