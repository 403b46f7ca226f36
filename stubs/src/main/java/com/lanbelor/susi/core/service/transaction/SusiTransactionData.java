/*
 * Stand-in for the maker's service framework ("susi"): the data of a transaction; cachedObjects are
 * shared between the handlers of one transaction.
 */
package com.lanbelor.susi.core.service.transaction;

import java.util.HashMap;
import java.util.Map;

public class SusiTransactionData {
	private final Map<String, Object> cachedObjects = new HashMap<>();

	public Map<String, Object> cachedObjects() {
		return cachedObjects;
	}
}
