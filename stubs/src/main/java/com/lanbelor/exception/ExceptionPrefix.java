/*
 * Stand-in for the maker's exception library (outside code): the area an exception code belongs to.
 */
package com.lanbelor.exception;

public enum ExceptionPrefix {
	PIXV3Client,
	V3Server,
	ZPISync
}
