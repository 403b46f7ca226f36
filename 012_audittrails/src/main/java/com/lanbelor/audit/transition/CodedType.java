package com.lanbelor.audit.transition;

/**
 * An audit message element carrying one coded value (csd-code, codeSystemName, originalText).
 */
public abstract class CodedType {

	private final CodedValueType values;

	protected CodedType(CodedValueType codedValues) {
		this.values = codedValues;
	}

	public CodedValueType getValues() {
		return values;
	}
}
