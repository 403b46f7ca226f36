package com.lanbelor.audit.transition;

/**
 * The coded ParticipantObjectIDTypeCode element of an audit message.
 */
public class ParticipantObjectIDTypeCodeType extends CodedType {

	public ParticipantObjectIDTypeCodeType(CodedValueType codedValues) {
		super(codedValues);
	}
}
