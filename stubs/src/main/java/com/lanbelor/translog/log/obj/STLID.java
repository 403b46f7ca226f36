/*
 * Stand-in for the maker's transaction log library (outside code): the id of a transaction log.
 */
package com.lanbelor.translog.log.obj;

public class STLID {

	private final String id;

	public STLID(String id) {
		this.id = id;
	}

	public String value() {
		return id;
	}

	@Override
	public String toString() {
		return id;
	}
}
