/*
 * Stand-in for the maker's exception library (outside code): exception infos of an HL7 v2 server.
 */
package com.lanbelor.exception.info;

import com.lanbelor.translog.log.obj.STLLevel;

public final class SExceptionInfoHL7V2Server {

	private SExceptionInfoHL7V2Server() {
	}

	public static final SExceptionInfo UnableToCreateMsgID = new SExceptionInfo(STLLevel.ERROR,
			"Unable to create an HL7 v2 message id", "V2-SERVER-MSGID");
	public static final SExceptionInfo ErrorMappingValuesFromMsgForDTO = new SExceptionInfo(STLLevel.ERROR,
			"Unable to map values from the message to the DTO", "V2-SERVER-DTO-MAPPING");
}
