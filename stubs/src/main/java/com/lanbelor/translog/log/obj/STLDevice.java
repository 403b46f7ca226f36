/*
 * Stand-in for the maker's transaction log library (outside code): the device that writes a log.
 */
package com.lanbelor.translog.log.obj;

public enum STLDevice {
	SGW
}
