/*
 * Stand-in for the maker's exception library (outside code): exception infos of SOAP processing.
 */
package com.lanbelor.exception.info;

import com.lanbelor.translog.log.obj.STLLevel;

public final class SExceptionInfoSoap {

	private SExceptionInfoSoap() {
	}

	public static final SExceptionInfo UnableToProcessSoapRq = new SExceptionInfo(STLLevel.ERROR, "Unable to process the SOAP request", "SOAP-PROCESS-RQ");
	public static final SExceptionInfo UnableToForwardSoapRq = new SExceptionInfo(STLLevel.ERROR, "Unable to forward the SOAP request", "SOAP-FORWARD-RQ");
}
