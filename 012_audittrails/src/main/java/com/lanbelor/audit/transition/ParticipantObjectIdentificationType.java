/*
 * Holds one participant object identification as final fields set once by the constructor and read
 * back through plain getters. Nothing is validated or defaulted here, so callers pass -1
 * themselves for an absent type code, role or life cycle, and null for absent references.
 */
package com.lanbelor.audit.transition;

/**
 * A ParticipantObjectIdentification of an audit message. Type code, role and data life cycle are
 * -1 when absent.
 */
public class ParticipantObjectIdentificationType {

	/**
	 * Coded type of the identifier held in participantObjectID, carrying CodedValueType values
	 * through CodedType.
	 */
	private final ParticipantObjectIDTypeCodeType participantObjectIDTypeCode;

	private final String participantObjectID;

	/**
	 * A primitive int, so absence is marked by -1 rather than null, and the getter returns it
	 * unchanged.
	 */
	private final int participantObjectTypeCode;

	private final int participantObjectTypeCodeRole;

	private final int participantObjectDataLifeCycle;

	private final String participantObjectSensitivity;

	/**
	 * Name and query are TextType wrappers; their text is read with getValue.
	 */
	private final ParticipantObjectNameType participantObjectName;

	/**
	 * The description and detail lists are the caller's instances, stored without copying, so
	 * later changes to them show through the getters.
	 */
	private final ParticipantObjectDescriptionList participantObjectDescriptionList;

	private final ParticipantObjectQueryType participantObjectQuery;

	private final ParticipantObjectDetailList participantObjectDetailList;

	/**
	 * Parameters follow the field order; the three int arguments sit side by side, so swapping
	 * type code, role or life cycle still compiles.
	 */
	public ParticipantObjectIdentificationType(ParticipantObjectIDTypeCodeType idTypeCode, String id,
			int typeCode, int typeCodeRole, int dataLifeCycle, String sensitivity,
			ParticipantObjectNameType name, ParticipantObjectDescriptionList descriptions,
			ParticipantObjectQueryType query, ParticipantObjectDetailList details) {
		this.participantObjectIDTypeCode = idTypeCode;
		this.participantObjectID = id;
		this.participantObjectTypeCode = typeCode;
		this.participantObjectTypeCodeRole = typeCodeRole;
		this.participantObjectDataLifeCycle = dataLifeCycle;
		this.participantObjectSensitivity = sensitivity;
		this.participantObjectName = name;
		this.participantObjectDescriptionList = descriptions;
		this.participantObjectQuery = query;
		this.participantObjectDetailList = details;
	}

	public ParticipantObjectIDTypeCodeType getParticipantObjectIDTypeCode() {
		return participantObjectIDTypeCode;
	}

	public String getParticipantObjectID() {
		return participantObjectID;
	}

	public int getParticipantObjectTypeCode() {
		return participantObjectTypeCode;
	}

	public int getParticipantObjectTypeCodeRole() {
		return participantObjectTypeCodeRole;
	}

	public int getParticipantObjectDataLifeCycle() {
		return participantObjectDataLifeCycle;
	}

	public String getParticipantObjectSensitivity() {
		return participantObjectSensitivity;
	}

	public ParticipantObjectNameType getParticipantObjectName() {
		return participantObjectName;
	}

	public ParticipantObjectDescriptionList getParticipantObjectDescriptionList() {
		return participantObjectDescriptionList;
	}

	public ParticipantObjectQueryType getParticipantObjectQuery() {
		return participantObjectQuery;
	}

	public ParticipantObjectDetailList getParticipantObjectDetailList() {
		return participantObjectDetailList;
	}
}
