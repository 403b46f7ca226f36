/*
 * Defines error descriptors for the AOK service. Each one is logged at ERROR level, carries the
 * V3Server prefix, is marked as a server fault, and is both externally returnable and protocol
 * specific. The descriptors differ only in their text and code: invalid request, failed request
 * and missing parameter.
 */
package com.lanbelor.hl7.v3.handler.aok;

import com.lanbelor.exception.ExceptionPrefix;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.translog.log.obj.STLLevel;

public class SExceptionInfoAOKService extends SExceptionInfo {

	/**
	 * Fixes the exception prefix to V3Server, so callers supply every other attribute.
	 */
	public SExceptionInfoAOKService(STLLevel level, String text, String code, ClientServerFault cs, ExternalReturnable er, ProtocolSpecificError ps) {
		super(level, text, ExceptionPrefix.V3Server, code, cs, er, ps);
	}

	// Server Exceptions
	public final static SExceptionInfo AOKInvalidRequest = new SExceptionInfoAOKService(STLLevel.ERROR, //
			"Invalid Request", //
			"NOK-DMG", //
			ClientServerFault.SERVER, //
			ExternalReturnable.YES, //
			ProtocolSpecificError.YES);

	public final static SExceptionInfo AOKRequestFailed = new SExceptionInfoAOKService(STLLevel.ERROR, //
			"Request Failed", //
			"NOK", //
			ClientServerFault.SERVER, //
			ExternalReturnable.YES, //
			ProtocolSpecificError.YES);

	public final static SExceptionInfo AOKMissingParameter = new SExceptionInfoAOKService(STLLevel.ERROR, //
			"Missing Parameter", //
			"NOK-PAM", //
			ClientServerFault.SERVER, //
			ExternalReturnable.YES, //
			ProtocolSpecificError.YES);

}
