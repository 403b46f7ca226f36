package com.lanbelor.audit.transition;

/**
 * The ParticipantObjectDetailType entries of an audit message part, in order.
 */
public class ParticipantObjectDetailList extends AuditTypeList<ParticipantObjectDetailType> {
}
