package com.lanbelor.audit.transition;

/**
 * A ParticipantObjectDetail: a type name and its Base64 encoded value.
 */
public class ParticipantObjectDetailType {

	private final String type;

	private final String value;

	public ParticipantObjectDetailType(String detailType, String base64Value) {
		this.type = detailType;
		this.value = base64Value;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
