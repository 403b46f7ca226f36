/*
 * Stand-in for the maker's id library (outside code): builds HL7 control ids (MSH-10).
 */
package com.lanbelor.generalpurpose.utils.id;

import java.util.concurrent.atomic.AtomicLong;

public class Hl7IDGenerator {

	private static final AtomicLong COUNTER = new AtomicLong(System.nanoTime() & 0xFFFFF);

	/** The value in the given radix, digits and upper-case letters (e.g. radix 36: 0-9A-Z). */
	public String toHarryHEX(int radix, long value) {
		return Long.toString(value, radix).toUpperCase();
	}

	/**
	 * An id of minLength to maxLength characters made from the base: with unique, a counter that
	 * changes on every call (radix 36) is appended; a short id is padded on the left with '0', a long
	 * one keeps its last maxLength characters.
	 */
	public String generateNewID(String base, int minLength, int maxLength, boolean unique, boolean lowerCase) {
		StringBuilder id = new StringBuilder(base == null ? "" : base);
		if (unique) {
			id.append(toHarryHEX(36, COUNTER.incrementAndGet()));
		}
		while (id.length() < minLength) {
			id.insert(0, '0');
		}
		String ret = id.length() > maxLength ? id.substring(id.length() - maxLength) : id.toString();
		return lowerCase ? ret.toLowerCase() : ret;
	}
}
