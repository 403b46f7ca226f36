/*
 * Stand-in for the maker's service framework ("susi"): a transaction that came in over HTTP.
 */
package com.lanbelor.susi.http;

import com.lanbelor.susi.core.service.SusiBaseServiceImpl;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.translog.log.msg.STL;

public class SusiHttpTransactionInstance extends SusiTransactionInstance {

	public SusiHttpTransactionInstance(SusiBaseServiceImpl service, STL stl, SusiHttpTransactionData data) {
		super(service, stl, data);
	}
}
