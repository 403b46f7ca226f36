package com.lanbelor.audit.transition;

/**
 * The ParticipantObjectDescriptionType entries of an audit message part, in order.
 */
public class ParticipantObjectDescriptionList extends AuditTypeList<ParticipantObjectDescriptionType> {
}
