/*
 * Stand-in for the maker's transaction log library (outside code): the named instance of an actor.
 */
package com.lanbelor.translog.log.obj;

public class STLActorInstance {

	private final String name;

	public STLActorInstance(String name) {
		this.name = name;
	}

	public String value() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
