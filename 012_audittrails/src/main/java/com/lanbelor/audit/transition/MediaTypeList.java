package com.lanbelor.audit.transition;

/**
 * The MediaTypeType entries of an audit message part, in order.
 */
public class MediaTypeList extends AuditTypeList<MediaTypeType> {
}
