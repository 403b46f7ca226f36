package com.lanbelor.audit.transition;

/**
 * The EventTypeCodeType entries of an audit message part, in order.
 */
public class EventTypeCodeList extends AuditTypeList<EventTypeCodeType> {
}
