package com.lanbelor.audit.transition;

/**
 * The ParticipantObjectIdentificationType entries of an audit message part, in order.
 */
public class ParticipantObjectIdentificationList extends AuditTypeList<ParticipantObjectIdentificationType> {
}
