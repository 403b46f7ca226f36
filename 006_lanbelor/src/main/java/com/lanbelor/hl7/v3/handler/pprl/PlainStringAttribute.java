/*
 * Encodes a string as a Bloom filter over its character n-grams. This is the usual form for
 * privacy-preserving record linkage, where similar names share many set bits. Each distinct n-gram
 * sets numHashFunctions positions in a bit vector of bitVectorLength bits, chosen by double
 * hashing from two hash functions. The vector is returned either as Base64 or as a bit string.
 * When built from a resource, the defaults are trigrams, two positions, 128 bits, Base64 output,
 * and MD5 and SHA-1 unless hashFunction1 and hashFunction2 are configured.
 */
package com.lanbelor.hl7.v3.handler.pprl;

import com.google.common.hash.HashFunction;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.generalpurpose.utils.bytes.BitSetUtils;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.core.resource.hash.MD5HashFunction;
import com.lanbelor.susi.core.resource.hash.SHA1HashFunction;
import com.lanbelor.susi.core.resource.hash.SusiHashFunction;

import java.math.BigInteger;
import java.util.BitSet;
import java.util.HashSet;

public class PlainStringAttribute extends EncodableAttribute {
	private int numHashFunctions;
	private int bitVectorLength;

	private boolean base64Output = true;
	private HashFunction firstHashFunction;
	private HashFunction secondHashFunction;
	// Length of an Ngram
	private int ngramLength;

	public PlainStringAttribute(String xpath, int ngramLength, int numHashFunctions, int bitVectorLength,
			boolean base64Output, HashFunction firstHashFunction, HashFunction secondHashFunction) {
		super(xpath);
		this.ngramLength = ngramLength;

		this.numHashFunctions = numHashFunctions;
		this.bitVectorLength = bitVectorLength;
		this.base64Output = base64Output;
		this.firstHashFunction = firstHashFunction;

		this.secondHashFunction = secondHashFunction;
	}

	/**
	 * ciExists chooses between a configured hash resource and the default. Each configured one
	 * must be a SusiHashFunction, or the cast fails.
	 */
	public PlainStringAttribute(SusiResource susiResource) throws CodeSystemException {
		this(susiResource.getAttrVal("xpath"), 
				susiResource.getAttrValInt("nGramTokenLength", 3).intValue(),
				susiResource.getAttrValInt("numHashFunctions", 2).intValue(),
				susiResource.getAttrValInt("bitVectorLength", 128).intValue(),
				susiResource.getAttrValBool("base64Output", true).booleanValue(),
				(susiResource.ciExists("hashFunction1")
						? (SusiHashFunction) susiResource.filter().resource("hashFunction1")
						: new MD5HashFunction()).hashFunction(),
				(susiResource.ciExists("hashFunction2")
						? (SusiHashFunction) susiResource.filter().resource("hashFunction2")
						: new SHA1HashFunction()).hashFunction());

	}

	@Override
	public String encode(String value) {
		String ret = null;

		// A null value yields null rather than an empty vector.
		if (value != null) {

			if (numHashFunctions < 1 || bitVectorLength < 1)
				throw new IllegalArgumentException("Both numHashFunctions and bitVectorLength should have >0 Value!");
			// A value shorter than ngramLength gives no tokens, so its vector has no bits set.
			// Repeated n-grams count only once.
			HashSet<String> tokens = extractNGrams(value, ngramLength);

			BitSet bv = new BitSet(bitVectorLength);

			for (String s : tokens) {
				// OR-ing the per-token vectors makes the result independent of token order.
				// "Maria" with trigrams "Mar", "ari" and "ria" sets at most 3 × numHashFunctions
				// bits.
				bv.or(encode(s, bitVectorLength, numHashFunctions));
			}

			ret = base64Output ? BitSetUtils.toBase64(bv) : BitSetUtils.toString(bv, bitVectorLength);
		}
		return ret;
	}

	/**
	 * Sets numHashFunctions bit positions in a vector of the given length. The positions are g_i =
	 * |h1 + i·h2| mod length, where h1 and h2 are the absolute values of the low 32 bits of the
	 * two digests. For example, with h1 = 300, h2 = 50 and length 128: i = 0 gives 44, and i = 1
	 * gives 350 mod 128 = 94.
	 */
	public BitSet encode(String value, int length, int numHashFunctions) {
		BitSet ret = null;

		if (value != null) {
			ret = new BitSet(length);

			// h1(x) from the first hash function
			int hash1 = Math.abs(new BigInteger(1, firstHashFunction.hashBytes(value.getBytes()).asBytes()).intValue());

			// h2(x) from the second hash function
			int hash2 = Math.abs(
					new BigInteger(1, secondHashFunction.hashBytes(value.getBytes()).asBytes()).intValue());

			for (int i = 0; i < numHashFunctions; i++) {
				// g_i(x)=h_1(x)+ih_2(x) mod length
				int position =  Math.abs(hash1 + i * hash2) % length;
				ret.set(position);
			}
		}
		return ret;
	}

	/**
	 * Slides a window of the given length one character at a time, giving s.length() − length + 1
	 * substrings. For example, "Carlos" gives "Car", "arl", "rlo" and "los".
	 */
	private static HashSet<String> extractNGrams(String s, int length) {
		HashSet<String> ret = new HashSet<>();
		if (s != null && s.length() >= length) {
			for (int i = 0; i < s.length() - length + 1; i++) {
				ret.add(s.substring(i, i + length));
			}
		}
		return ret;
	}

	public static void main(String[] args) {

		try {
			String s = "Maria";
			String t = "Carlos";
			System.out.println(extractNGrams(s, 3));
			System.out.println(extractNGrams(t, 3));

			// Both instances are built with base64Output false, so each name is printed twice as a
			// bit string of 128 characters.
			PlainStringAttribute encoderArray = new PlainStringAttribute(null, 3, 2, 128, false,
					new MD5HashFunction().hashFunction(), new SHA1HashFunction().hashFunction());
			PlainStringAttribute encoderB64 = new PlainStringAttribute(null, 3, 2, 128, false,
					new MD5HashFunction().hashFunction(), new SHA1HashFunction().hashFunction());
			System.out.println(encoderArray.encode(s));
			System.out.println(encoderB64.encode(s));

			System.out.println(encoderArray.encode(t));
			System.out.println(encoderB64.encode(t));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
