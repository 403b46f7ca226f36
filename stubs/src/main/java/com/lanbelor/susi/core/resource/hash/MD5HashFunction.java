/*
 * Stand-in for the maker's service framework ("susi"): the MD5 hash function resource (Guava).
 */
package com.lanbelor.susi.core.resource.hash;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

public class MD5HashFunction extends SusiHashFunction {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("deprecation")
	@Override
	public HashFunction hashFunction() {
		return Hashing.md5();
	}
}
