package com.lanbelor.hl7v3.clients;

import com.lanbelor.audit.client.configuration.cs.AuditRepositoryClientConfiguration;

/**
 * How a client audits its transactions: the audit source id written into the audits and the audit
 * repository they are sent to. The enterprise id and the v2 format flag are kept but not used: the
 * audits are DICOM (RFC 3881) messages with the audit source id alone.
 */
public class AuditClientConfiguration {
	private String auditSourceIdentifier;
	private String entrepriseIdentifier;
	private boolean useV2format;
	private AuditRepositoryClientConfiguration auditRepositoryConfiguration;

	public String getAuditSourceIdentifier() {
		return auditSourceIdentifier;
	}

	public void setAuditSourceIdentifier(String auditSourceIdentifier) {
		this.auditSourceIdentifier = auditSourceIdentifier;
	}

	public void setEntrepriseIdentifier(String entrepriseIdentifier) {
		this.entrepriseIdentifier = entrepriseIdentifier;
	}

	public void setUseV2format(boolean useV2format) {
		this.useV2format = useV2format;
	}

	public AuditRepositoryClientConfiguration getAuditRepositoryConfiguration() {
		return auditRepositoryConfiguration;
	}

	public void setAuditRepositoryConfiguration(AuditRepositoryClientConfiguration auditRepositoryConfiguration) {
		this.auditRepositoryConfiguration = auditRepositoryConfiguration;
	}
}
