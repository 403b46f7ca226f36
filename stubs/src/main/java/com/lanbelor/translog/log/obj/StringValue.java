/*
 * Stand-in for the maker's transaction log library (outside code): a tagged text value of the log.
 */
package com.lanbelor.translog.log.obj;

public class StringValue extends STLValue<String> {

	private final STLTag tag;

	public StringValue(STLTag tag, String value) {
		super(value);
		this.tag = tag;
	}

	public STLTag tag() {
		return tag;
	}
}
