package com.lanbelor.audit.transition;

/**
 * The AuditSourceTypeCodeType entries of an audit message part, in order.
 */
public class AuditSourceTypeCodeList extends AuditTypeList<AuditSourceTypeCodeType> {
}
