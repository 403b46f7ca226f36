/*
 * Stand-in for the maker's service framework ("susi"): a configuration object that resolves one
 * value of a transaction (null when there is none).
 */
package com.lanbelor.susi.core.resolver;

import com.lanbelor.susi.core.resource.SusiResourceImpl;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;

/**
 * @param <X> the context a caller may hand over to the resolution
 */
public abstract class ValueResolverBase<X> extends SusiResourceImpl {
	private static final long serialVersionUID = 1L;

	public abstract String resolveValue(SusiTransactionData data, X context, STL stl) throws Exception;
}
