package com.lanbelor.audit.transition;

/**
 * The ActiveParticipantType entries of an audit message part, in order.
 */
public class ActiveParticipantList extends AuditTypeList<ActiveParticipantType> {
}
