/*
 * Stand-in for the maker's transaction log library (outside code): a value the log keeps about the
 * transaction.
 */
package com.lanbelor.translog.log.obj;

public class STLValue<T> {

	private final T value;

	public STLValue(T value) {
		this.value = value;
	}

	public T value() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
