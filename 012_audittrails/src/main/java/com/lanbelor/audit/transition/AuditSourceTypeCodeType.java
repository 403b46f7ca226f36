package com.lanbelor.audit.transition;

/**
 * The AuditSourceTypeCode element of an audit message.
 */
public class AuditSourceTypeCodeType extends TextType {

	public AuditSourceTypeCodeType(String text) {
		super(text);
	}
}
