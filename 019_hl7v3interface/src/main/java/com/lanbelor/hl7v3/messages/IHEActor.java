package com.lanbelor.hl7v3.messages;

/**
 * The IHE actors a service of this library plays, by their IHE name (used in ATNA audits).
 */
public enum IHEActor {
	PAT_IDENTITY_X_REF_MGR("Patient Identifier Cross-reference Manager"),
	PDS("Patient Demographics Supplier"),
	RESP_GATEWAY("Responding Gateway");

	public final String actorName;

	IHEActor(String actorName) {
		this.actorName = actorName;
	}
}
