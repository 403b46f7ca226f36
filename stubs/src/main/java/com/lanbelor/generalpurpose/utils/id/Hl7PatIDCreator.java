/*
 * Stand-in for the maker's id library (outside code): creates new patient ids from a spec
 * "TYPE,prefix,minLength,maxLength", e.g. "HEXTIME,MPI.,2,15".
 */
package com.lanbelor.generalpurpose.utils.id;

import java.util.concurrent.atomic.AtomicLong;

public class Hl7PatIDCreator {

	private static final Hl7PatIDCreator INSTANCE = new Hl7PatIDCreator();

	private final AtomicLong lastTime = new AtomicLong();

	public static Hl7PatIDCreator instance() {
		return INSTANCE;
	}

	/**
	 * HEXTIME: the prefix and the current time in milliseconds as upper-case hex, a later value than
	 * any id made before by this creator; the hex part is padded with '0' to reach minLength and keeps
	 * its last digits to stay within maxLength.
	 */
	public String createNewPatID(String spec) {
		String[] p = spec.split(",", -1);
		if (p.length != 4 || !"HEXTIME".equals(p[0].trim()))
			throw new IllegalArgumentException("unknown patient id spec '" + spec + "' (expected HEXTIME,prefix,minLength,maxLength)");
		String prefix = p[1];
		int min = Integer.parseInt(p[2].trim());
		int max = Integer.parseInt(p[3].trim());
		long now = System.currentTimeMillis();
		long time = lastTime.updateAndGet(last -> Math.max(now, last + 1));
		StringBuilder hex = new StringBuilder(Long.toHexString(time).toUpperCase());
		while (prefix.length() + hex.length() < min)
			hex.insert(0, '0');
		int room = max - prefix.length();
		if (room < 1)
			throw new IllegalArgumentException("patient id spec '" + spec + "' leaves no room after the prefix");
		return prefix + (hex.length() > room ? hex.substring(hex.length() - room) : hex);
	}
}
