/*
 * Stand-in for the maker's transaction log library (outside code): what a tagged log value is.
 */
package com.lanbelor.translog.log.obj;

public enum STLTag {
	TAG_ERROR_CODE
}
