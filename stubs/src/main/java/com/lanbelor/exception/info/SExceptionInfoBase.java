/*
 * Stand-in for the maker's exception library (outside code): the base of all exception infos,
 * with a registry of the infos by code.
 */
package com.lanbelor.exception.info;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.lanbelor.translog.log.obj.STLLevel;

public abstract class SExceptionInfoBase {

	private static final Map<String, SExceptionInfoBase> BY_CODE = new ConcurrentHashMap<>();

	protected SExceptionInfoBase(String code) {
		if (code != null) {
			BY_CODE.putIfAbsent(code, this);
		}
	}

	/** The info registered under the code, or null. */
	public static SExceptionInfoBase exceptionInfoForCode(String code) {
		return code == null ? null : BY_CODE.get(code);
	}

	public abstract STLLevel getLevel();
	public abstract String getText();
	public abstract String getCode();
	public abstract SExceptionInfo.ExternalReturnable externalReturnable();
	public abstract SExceptionInfo.ProtocolSpecificError protokollSpecificError();
}
