/*
 * Stand-in for the maker's transaction log library (outside code): an exception kept in the
 * transaction log.
 */
package com.lanbelor.translog.log.obj;

import java.io.PrintWriter;
import java.io.StringWriter;

public class STLException {

	private final Throwable exception;

	public STLException(Throwable exception) {
		this.exception = exception;
	}

	@Override
	public String toString() {
		StringWriter out = new StringWriter();
		exception.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
