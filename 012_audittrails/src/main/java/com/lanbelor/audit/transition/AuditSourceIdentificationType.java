/*
 * Immutable holder of the AuditSourceIdentification part. getDOM writes its two ids as attributes,
 * dropping nulls, and writes each type code as an AuditSourceTypeCode child.
 */
package com.lanbelor.audit.transition;

/**
 * The AuditSourceIdentification part of an audit message: who reports the event.
 */
public class AuditSourceIdentificationType {

	private final String auditEnterpriseSiteId;

	private final String auditSourceId;

	/**
	 * Kept by reference. Audit builds it with at most one code.
	 */
	private final AuditSourceTypeCodeList auditSourceTypeCodeList;

	public AuditSourceIdentificationType(String enterpriseSiteId, String sourceId,
			AuditSourceTypeCodeList sourceTypeCodes) {
		this.auditEnterpriseSiteId = enterpriseSiteId;
		this.auditSourceId = sourceId;
		this.auditSourceTypeCodeList = sourceTypeCodes;
	}

	public String getAuditEnterpriseSiteId() {
		return auditEnterpriseSiteId;
	}

	public String getAuditSourceId() {
		return auditSourceId;
	}

	public AuditSourceTypeCodeList getAuditSourceTypeCodeList() {
		return auditSourceTypeCodeList;
	}
}
