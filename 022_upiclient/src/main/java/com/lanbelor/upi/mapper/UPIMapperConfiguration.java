/*
 * Holds the settings that the mappers read through its getters. The setters store values without
 * any check, so validate must be called once all are set, as UPIQueryTest's configuration does, to
 * reject a blank string or a negative minorVersion.
 */
package com.lanbelor.upi.mapper;

/** The values of the eCH-0058 header, of the UPI search and of the HL7 id domains the mappers use. */
public class UPIMapperConfiguration {

	private String manufacturer;
	private int minorVersion;
	private String productName;
	private String productVersion;
	private String queryAlgorithm;
	private String senderId;
	private String recipientId;
	/**
	 * validate does not look at this flag, so false, its default, is always accepted.
	 */
	private boolean testDeliveryFlag;
	/**
	 * FindCandidatesResponseMapper uses this and vnDomain as the roots of the SPID and VN ids it
	 * writes.
	 */
	private String spidDomain;
	private String vnDomain;
	private String spidCategory;
	private String responseLanguage;
	private String queryDetailLevelOfResponse;

	/** Every value must be set (not blank) and minorVersion not negative. */
	public void validate() {
		// Pairs each field's name with its value, so one loop can check all eleven strings and
		// name the faulty one in the message.
		String[][] values = { { "manufacturer", manufacturer }, { "productName", productName }, { "productVersion", productVersion },
				{ "queryAlgorithm", queryAlgorithm }, { "senderId", senderId }, { "recipientId", recipientId }, { "spidDomain", spidDomain },
				{ "vnDomain", vnDomain }, { "spidCategory", spidCategory }, { "responseLanguage", responseLanguage },
				{ "queryDetailLevelOfResponse", queryDetailLevelOfResponse } };
		// Values are checked in table order, so when several are unset only the first is reported.
		for (String[] v : values) {
			// Whitespace counts as unset: a spidDomain of " " fails just as null does.
			if (v[1] == null || v[1].trim().isEmpty())
				throw new IllegalArgumentException("UPI mapper configuration: " + v[0] + " is not set");
		}
		// Zero passes, so a minorVersion that was never set, and is therefore 0, is accepted.
		if (minorVersion < 0)
			throw new IllegalArgumentException("UPI mapper configuration: minorVersion " + minorVersion + " is negative");
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public String getQueryAlgorithm() {
		return queryAlgorithm;
	}

	public void setQueryAlgorithm(String queryAlgorithm) {
		this.queryAlgorithm = queryAlgorithm;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getRecipientId() {
		return recipientId;
	}

	public void setRecipientId(String recipientId) {
		this.recipientId = recipientId;
	}

	public boolean isTestDeliveryFlag() {
		return testDeliveryFlag;
	}

	public void setTestDeliveryFlag(boolean testDeliveryFlag) {
		this.testDeliveryFlag = testDeliveryFlag;
	}

	public String getSpidDomain() {
		return spidDomain;
	}

	public void setSpidDomain(String spidDomain) {
		this.spidDomain = spidDomain;
	}

	public String getVnDomain() {
		return vnDomain;
	}

	public void setVnDomain(String vnDomain) {
		this.vnDomain = vnDomain;
	}

	public String getSpidCategory() {
		return spidCategory;
	}

	public void setSpidCategory(String spidCategory) {
		this.spidCategory = spidCategory;
	}

	public String getResponseLanguage() {
		return responseLanguage;
	}

	public void setResponseLanguage(String responseLanguage) {
		this.responseLanguage = responseLanguage;
	}

	public String getQueryDetailLevelOfResponse() {
		return queryDetailLevelOfResponse;
	}

	public void setQueryDetailLevelOfResponse(String queryDetailLevelOfResponse) {
		this.queryDetailLevelOfResponse = queryDetailLevelOfResponse;
	}
}
