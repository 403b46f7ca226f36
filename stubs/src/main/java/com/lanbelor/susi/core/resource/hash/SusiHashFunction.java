/*
 * Stand-in for the maker's service framework ("susi"): a configured hash function resource, handing on
 * to Guava's hashing.
 */
package com.lanbelor.susi.core.resource.hash;

import com.google.common.hash.HashFunction;
import com.lanbelor.susi.core.resource.SusiResourceImpl;

public abstract class SusiHashFunction extends SusiResourceImpl {
	private static final long serialVersionUID = 1L;

	public abstract HashFunction hashFunction();
}
