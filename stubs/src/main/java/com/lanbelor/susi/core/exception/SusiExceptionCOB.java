/*
 * Stand-in for the maker's service framework ("susi"): a configured exception info (element
 * Exception or Fault, attribute code = the code of a registered SExceptionInfo).
 */
package com.lanbelor.susi.core.exception;

import com.lanbelor.exception.info.SExceptionInfoBase;
import com.lanbelor.susi.core.resource.SusiResourceImpl;

public class SusiExceptionCOB extends SusiResourceImpl {
	private static final long serialVersionUID = 1L;

	/** The registered info of the configured code (null if no info has that code). */
	public SExceptionInfoBase getInfo() {
		return SExceptionInfoBase.exceptionInfoForCode(getAttrVal("code", getValue()));
	}
}
