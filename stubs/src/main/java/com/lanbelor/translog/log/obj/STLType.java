/*
 * Stand-in for the maker's transaction log library (outside code): the kind of a log.
 */
package com.lanbelor.translog.log.obj;

public enum STLType {
	Backend
}
