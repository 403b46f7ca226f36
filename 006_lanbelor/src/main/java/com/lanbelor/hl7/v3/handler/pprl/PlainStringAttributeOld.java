/*
 * Holds an XPath, a hash count, a bit-vector length and an output flag. Its encode checks that
 * both counts are positive before returning. main runs it and the n-gram Bloom-filter encoder on
 * the same name, then prints both results and whether they are equal.
 */
package com.lanbelor.hl7.v3.handler.pprl;

import com.google.common.hash.Hashing;

import java.util.Objects;

public class PlainStringAttributeOld extends EncodableAttribute {
	private int numHashFunctions;
	private int bitVectorLength;

	private boolean base64Output = true;

	public PlainStringAttributeOld(String xpath, int numHashFunctions, int bitVectorLength, boolean base64Output) {
		super(xpath);
		this.numHashFunctions = numHashFunctions;
		this.bitVectorLength = bitVectorLength;
		this.base64Output = base64Output;
	}

	@Override
	public String encode(String value) {
		String ret = null;
		if (numHashFunctions < 1 || bitVectorLength < 1)
			throw new IllegalArgumentException("Both numHashFunctions and bitVectorLength should have >0 Value!");

		return ret;
	}

	public static void main(String[] args) {
		String code = new PlainStringAttributeOld(null, 2, 128, false).encode("robert");
		// Uses Guava's MD5 and SHA-1 directly, with trigrams, two positions and 128 bits, matching
		// the resource defaults apart from the bit-string output.
		String code2 = new PlainStringAttribute(null, 3,2, 128, false,Hashing.md5(), Hashing.sha1()).encode("robert");

		System.out.println(code);
		System.out.println(code2);
		System.out.println(Objects.equals(code, code2));
	}

}
