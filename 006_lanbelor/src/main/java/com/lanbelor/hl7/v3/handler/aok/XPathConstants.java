/*
 * Holds default XPath 1.0 expressions for reading a SOAP request. Each is wrapped in string(), so
 * evaluation returns the string value of the first matching node in document order, or an empty
 * string when nothing matches. The env, wsse, saml2 and hl7v3 prefixes must be bound by whoever
 * evaluates them.
 */
package com.lanbelor.hl7.v3.handler.aok;

public class XPathConstants {

	/**
	 * Takes the patient resource id only from an attribute statement that also declares the
	 * purpose of use PATIENT.
	 */
	public static final String PATIENT_ASSERTION_PATIENT_ID_XPATH = "string(" //
			+ "/env:Envelope/env:Header/wsse:Security/saml2:Assertion/saml2:AttributeStatement" //
			+ "[" //
			+ "count(saml2:Attribute[@Name='urn:oasis:names:tc:xspa:1.0:subject:purposeofuse' and saml2:AttributeValue/text()='PATIENT'])>0" //
			+ "]" //
			+ "/saml2:Attribute[@Name='urn:oasis:names:tc:xspa:1.0:resource:resource-id' and @FriendlyName='XSPA Patient ID']/saml2:AttributeValue/text()" + ")";

	/**
	 * Reads the home community id only from a statement whose purpose of use is one of the four
	 * listed values.
	 */
	public static final String COMMUNITY_ASSERTION_HOME_COMMUNITY_ID_XPATH = "string(" //
			+ "/env:Envelope/env:Header/wsse:Security/saml2:Assertion/saml2:AttributeStatement" //
			+ "[" //
			+ "count(saml2:Attribute[@Name='urn:oasis:names:tc:xspa:1.0:subject:purposeofuse' and (saml2:AttributeValue/text()='ONBOARDING' or saml2:AttributeValue/text()='PUBLICHEALTH' or saml2:AttributeValue/text()='SERVICE' or saml2:AttributeValue/text()='ADMIN')])>0"
			+ "]" //
			+ "/saml2:Attribute[@Name='urn:ihe:iti:xca:2010:homeCommunityId']/saml2:AttributeValue/text()" //
			+ ")";

	/**
	 * Applies no purpose-of-use filter and takes the home community id from any attribute
	 * statement.
	 */
	public static final String GENERIC_ASSERTION_HOME_COMMUNITY_ID_XPATH = "string(" //
			+ "/env:Envelope/env:Header/wsse:Security/saml2:Assertion/saml2:AttributeStatement" //
			+ "/saml2:Attribute[@Name='urn:ihe:iti:xca:2010:homeCommunityId']/saml2:AttributeValue/text()" //
			+ ")";

	/**
	 * The wildcard matches whatever HL7 v3 message is the body root, and returns the root
	 * attribute of the sender device id.
	 */
	public static final String SENDING_APPLICATION_XPATH = "string(" //
			+ "/env:Envelope/env:Body/hl7v3:*/hl7v3:sender/hl7v3:device/hl7v3:id/@root" //
			+ ")";

	public static final String RECEIVING_APPLICATION_XPATH = "string(" //
			+ "/env:Envelope/env:Body/hl7v3:*/hl7v3:receiver/hl7v3:device/hl7v3:id/@root" //
			+ ")";

}
