package com.lanbelor.audit.client.sender;

import com.lanbelor.security.checksum.MD5;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Objects;

/**
 * Encapsulate details to be stored into the audit queue and the ready message
 * to be transmitted. The key is the MD5 of the original audit
 * (messageToUseForMd5).
 */
public class AuditInfo implements Serializable {

	private static final long serialVersionUID = -5363304506193217733L;
	private byte[] auditDetails;
	private String host;
	private int port;

	/**
	 * The audit hash to validate the original audit for serialization and
	 * deserialization. Note that this is the MD5 of the messageToUseForMd5
	 * attribute.
	 */
	private String md5;

	/**
	 * The bytes the MD5 key is computed from.
	 */
	private byte[] messageToUseForMd5;

	/**
	 * The original header and audit. See messageToUseForMd5 for the original
	 * audit generated.
	 */
	private byte[] originalHeaderAndAudit;

	public final byte[] getAuditDetails() {
		return auditDetails;
	}

	/**
	 * The key is computed from originalAudit, not from the TLS bytes. Two audits with the same
	 * original audit therefore share a key, and the queue keeps only the first. The arrays are
	 * kept as given, not copied.
	 */
	public final void setAuditDetails(final byte[] fullStringForTls, final byte[] originalAudit,
			final byte[] headerAndAudit) throws NoSuchAlgorithmException {
		auditDetails = fullStringForTls;

		final MD5 checksummer = new MD5();
		md5 = checksummer.getBase64Encoded(originalAudit);
		messageToUseForMd5 = originalAudit;
		originalHeaderAndAudit = headerAndAudit;
	}

	public final String getHost() {
		return host;
	}

	public final void setHost(final String auditHost) {
		this.host = auditHost;
	}

	public final int getPort() {
		return port;
	}

	public final void setPort(final int newPort) {
		this.port = newPort;
	}

	/**
	 * Null until setAuditDetails has run.
	 */
	public final String getMD5Key() {
		return md5;
	}

	public final byte[] getMessageToUseForMd5() {
		return messageToUseForMd5;
	}

	public final byte[] getOriginalHeaderAndAudit() {
		return originalHeaderAndAudit;
	}

	/**
	 * The equals method for this bean.
	 */
	@Override
	public final boolean equals(final Object obj) {
		if (obj instanceof AuditInfo) {
			final AuditInfo ai = (AuditInfo) obj;

			System.out.println(auditDetails == null ? null : new String(auditDetails));
			System.out.println(ai.auditDetails == null ? null : new String(ai.auditDetails));

			if (Arrays.equals(auditDetails, ai.getAuditDetails()) && Arrays.equals(originalHeaderAndAudit, ai.getOriginalHeaderAndAudit()) && Objects.equals(md5, ai.getMD5Key())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hash of the audit details, so that equal AuditInfo objects hash alike.
	 */
	@Override
	public final int hashCode() {
		return Arrays.hashCode(auditDetails);
	}
}
