/*
 * Stand-in for the maker's transaction log library (outside code): the levels of a log entry,
 * from the most severe to the least.
 */
package com.lanbelor.translog.log.obj;

public enum STLLevel {
	ERROR,
	WARN,
	NOTICE,
	INFO,
	DEBUG,
	TRACE
}
