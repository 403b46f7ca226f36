/*
 * Stand-in for the maker's exception library (outside code): a checked exception that carries an
 * exception info (level, text, code), an additional text and the location (configuration path or
 * class) where it was raised.
 */
package com.lanbelor.exception;

import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoBase;
import com.lanbelor.translog.log.msg.STL;

public class SException extends Exception {

	private static final long serialVersionUID = 1L;

	private final SExceptionInfoBase info;
	private final String text;
	private final String location;
	private boolean suppressErrorCallBack;

	public SException(SExceptionInfoBase info, String location) {
		this(info, null, location, null);
	}

	public SException(SExceptionInfoBase info, String text, String location) {
		this(info, text, location, null);
	}

	public SException(SExceptionInfoBase info, String location, Throwable cause) {
		this(info, cause == null ? null : cause.getMessage(), location, cause);
	}

	public SException(SExceptionInfoBase info, String text, String location, Throwable cause) {
		super("[" + info.getCode() + "] " + info.getText() + (text == null ? "" : " - " + text)
				+ (location == null ? "" : " (" + location + ")"), cause);
		this.info = info;
		this.text = text;
		this.location = location;
	}

	public SExceptionInfoBase getInfo() {
		return info;
	}

	public String getText() {
		return text;
	}

	public String getLocation() {
		return location;
	}

	/** Marks the exception as already handled, so the host's error callback leaves it out. */
	public void suppressErrorCallBack(boolean suppress) {
		suppressErrorCallBack = suppress;
	}

	/**
	 * The exception as it may be returned to a caller outside: itself when its info may be
	 * returned (or internal infos are returned), else a new one with the default external info.
	 */
	public SException toExternalException(boolean returnInternal, SExceptionInfo defaultExternal, STL stl) {
		if (returnInternal || info.externalReturnable() == SExceptionInfo.ExternalReturnable.YES) {
			return this;
		}
		stl.debug("exception " + info.getCode() + " is not returnable - replaced by " + defaultExternal.getCode());
		return new SException(defaultExternal, null, location, this);
	}
}
