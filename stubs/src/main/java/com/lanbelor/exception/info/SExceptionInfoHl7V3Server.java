/*
 * Stand-in for the maker's exception library (outside code): exception infos of the HL7 v3
 * server; all are returned as HL7 v3 errors.
 */
package com.lanbelor.exception.info;

import com.lanbelor.exception.ExceptionPrefix;
import com.lanbelor.translog.log.obj.STLLevel;

public class SExceptionInfoHl7V3Server extends SExceptionInfo {

	public SExceptionInfoHl7V3Server(STLLevel level, String text, String code, ClientServerFault clientServerFault,
			ExternalReturnable externalReturnable, ProtocolSpecificError protocolSpecificError) {
		super(level, text, ExceptionPrefix.V3Server, code, clientServerFault, externalReturnable, protocolSpecificError);
	}

	/** Loads the class, so its infos are registered by code. */
	public static void init() {
	}

	private static SExceptionInfoHl7V3Server info(String text, String code) {
		return new SExceptionInfoHl7V3Server(STLLevel.ERROR, text, code, ClientServerFault.SERVER, ExternalReturnable.YES,
				ProtocolSpecificError.YES);
	}

	public static final SExceptionInfo UnexpectedError = info("Unexpected error", "V3-UNEXPECTED-ERROR");
	public static final SExceptionInfo V3ProcessingFailed = info("HL7 v3 processing failed", "V3-PROCESSING-FAILED");
	public static final SExceptionInfo UnableToParseHL7V3Rsp = info("Unable to parse the HL7 v3 response", "V3-UNABLE-TO-PARSE-HL7-V3-RSP");
	public static final SExceptionInfo SchemaValidationFailed = info("Schema validation failed", "V3-SCHEMA-VALIDATION-FAILED");
	public static final SExceptionInfo MessageValidationFailed = info("Message validation failed", "V3-MESSAGE-VALIDATION-FAILED");
	public static final SExceptionInfo SemanticValidationFailed = info("Semantic validation failed", "V3-SEMANTIC-VALIDATION-FAILED");
	public static final SExceptionInfo NOCommunitiesConfigurationFound = info("No communities configuration found", "V3-NO-COMMUNITIES-CONFIGURATION-FOUND");
	public static final SExceptionInfo NoLocalCommunityConfigured = info("No local community configured", "V3-NO-LOCAL-COMMUNITY-CONFIGURED");
	public static final SExceptionInfo UnableToLocateCommunityForID = info("Unable to locate the community for the id", "V3-UNABLE-TO-LOCATE-COMMUNITY-FOR-ID");
	public static final SExceptionInfo NoPIXEndpointForLocalCommunity = info("No PIX endpoint for the local community", "V3-NO-PIX-ENDPOINT-FOR-LOCAL-COMMUNITY");
	public static final SExceptionInfo NoPDQEndpointForLocalCommunity = info("No PDQ endpoint for the local community", "V3-NO-PDQ-ENDPOINT-FOR-LOCAL-COMMUNITY");
	public static final SExceptionInfo CommunityNotRecognized = info("Community not recognized", "V3-COMMUNITY-NOT-RECOGNIZED");
	public static final SExceptionInfo ApplicationNotRecognized = info("Application not recognized", "V3-APPLICATION-NOT-RECOGNIZED");
	public static final SExceptionInfo PatientIdentifierIsNull = info("Patient identifier is null", "V3-PATIENT-IDENTIFIER-IS-NULL");
	public static final SExceptionInfo PatientIdentifierDomainIsNull = info("Patient identifier domain is null", "V3-PATIENT-IDENTIFIER-DOMAIN-IS-NULL");
}
