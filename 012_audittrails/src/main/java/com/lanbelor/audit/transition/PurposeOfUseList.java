package com.lanbelor.audit.transition;

/**
 * The PurposeOfUseType entries of an audit message part, in order.
 */
public class PurposeOfUseList extends AuditTypeList<PurposeOfUseType> {
}
