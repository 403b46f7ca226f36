/*
 * Stand-in for the maker's exception library (outside code): exception infos of XDS processing.
 */
package com.lanbelor.exception.info;

import com.lanbelor.translog.log.obj.STLLevel;

public final class SExceptionInfoXDS {

	private SExceptionInfoXDS() {
	}

	public static final SExceptionInfo UnexpectedError = new SExceptionInfo(STLLevel.ERROR, "Unexpected error", "XDS-UNEXPECTED-ERROR");
	public static final SExceptionInfo NOValidCXPatID = new SExceptionInfo(STLLevel.ERROR, "No valid CX patient id", "XDS-NO-VALID-CX-PAT-ID");
}
