/*
 * Stand-in for the maker's service framework ("susi"): the SHA-1 hash function resource (Guava).
 */
package com.lanbelor.susi.core.resource.hash;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

public class SHA1HashFunction extends SusiHashFunction {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("deprecation")
	@Override
	public HashFunction hashFunction() {
		return Hashing.sha1();
	}
}
