/*
 * Stand-in for the maker's general-purpose library (outside code, not part of this project):
 * textual forms of a BitSet.
 */
package com.lanbelor.generalpurpose.utils.bytes;

import java.util.Base64;
import java.util.BitSet;

public class BitSetUtils {

	/** Base64 of the little-endian bytes of the set (BitSet.toByteArray). */
	public static String toBase64(BitSet bits) {
		return Base64.getEncoder().encodeToString(bits.toByteArray());
	}

	/** "0"/"1" for bit 0 .. length-1. */
	public static String toString(BitSet bits, int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append(bits.get(i) ? '1' : '0');
		return sb.toString();
	}
}
