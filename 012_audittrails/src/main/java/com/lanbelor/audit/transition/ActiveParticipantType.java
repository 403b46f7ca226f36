/*
 * Immutable holder of one ActiveParticipant: the constructor sets every field, and
 * AuditMessageType.getDOM reads them through the getters. References such as the role list are
 * kept as passed, so entries added to that list later show up here.
 */
package com.lanbelor.audit.transition;

/**
 * An ActiveParticipant of an audit message. A network access type code of 0 means none is given.
 */
public class ActiveParticipantType {

	private final RoleIdCodeList roleIdCodeList;

	private final String userID;

	private final String alternativeUserId;

	private final String userName;

	/**
	 * A primitive, so getDOM always writes UserIsRequestor as "true" or "false".
	 */
	private final boolean userIsRequestor;

	/**
	 * May be null. getDOM then writes no MediaIdentifier, and Audit always passes null.
	 */
	private final MediaIdentifierType mediaIdentifier;

	private final String networkAccessPointId;

	/**
	 * 0 means no type. getDOM writes the attribute only when it is above 0, and Audit passes 1 for
	 * a machine name or 2 for an IP address.
	 */
	private final int networkAccessTypeCode;

	public ActiveParticipantType(RoleIdCodeList roleIdCodes, String userId, String alternativeId,
			String name, boolean requestor, MediaIdentifierType media, String networkAccessPoint,
			int networkAccessPointTypeCode) {
		this.roleIdCodeList = roleIdCodes;
		this.userID = userId;
		this.alternativeUserId = alternativeId;
		this.userName = name;
		this.userIsRequestor = requestor;
		this.mediaIdentifier = media;
		this.networkAccessPointId = networkAccessPoint;
		this.networkAccessTypeCode = networkAccessPointTypeCode;
	}

	public RoleIdCodeList getRoleIdCodeList() {
		return roleIdCodeList;
	}

	public String getUserID() {
		return userID;
	}

	public String getAlternativeUserId() {
		return alternativeUserId;
	}

	public String getUserName() {
		return userName;
	}

	public boolean userIsRequestor() {
		return userIsRequestor;
	}

	public MediaIdentifierType getMediaIdentifier() {
		return mediaIdentifier;
	}

	public String getNetworkAccessPointId() {
		return networkAccessPointId;
	}

	public int getNetworkAccessTypeCode() {
		return networkAccessTypeCode;
	}
}
