/*
 * Stand-in for the maker's exception library (outside code): exception infos of an HL7 v2 client.
 */
package com.lanbelor.exception.info;

import com.lanbelor.translog.log.obj.STLLevel;

public final class SExceptionInfoHL7V2Client {

	private SExceptionInfoHL7V2Client() {
	}

	public static final SExceptionInfo UnableToReadValueUsingTerser = new SExceptionInfo(STLLevel.ERROR,
			"Unable to read a value from the HL7 v2 message", "V2-CLIENT-TERSER-READ");
}
