/*
 * Stand-in for the maker's transaction log library (outside code): the kinds of log contents.
 */
package com.lanbelor.translog.log.obj;

public enum STLContentTypes {
	String,
	ByteArray,
	JSON,
	Hl7V2
}
