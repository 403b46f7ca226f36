package com.lanbelor.audit.transition;

/**
 * The RoleIdCodeType entries of an audit message part, in order.
 */
public class RoleIdCodeList extends AuditTypeList<RoleIdCodeType> {
}
