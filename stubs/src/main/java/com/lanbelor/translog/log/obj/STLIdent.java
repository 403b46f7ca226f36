/*
 * Stand-in for the maker's transaction log library (outside code): what the transaction log is doing
 * now, i.e. the method name of its innermost part.
 */
package com.lanbelor.translog.log.obj;

public class STLIdent {

	private final String methodName;

	public STLIdent(String methodName) {
		this.methodName = methodName;
	}

	public String getMethodName() {
		return methodName;
	}
}
