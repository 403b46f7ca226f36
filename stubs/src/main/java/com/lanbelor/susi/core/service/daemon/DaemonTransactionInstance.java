/*
 * Stand-in for the maker's service framework ("susi"): one periodic run of a daemon service's
 * handler chain.
 */
package com.lanbelor.susi.core.service.daemon;

import com.lanbelor.susi.core.service.SusiBaseServiceImpl;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.translog.log.msg.STL;

public class DaemonTransactionInstance extends SusiTransactionInstance {
	public DaemonTransactionInstance(SusiBaseServiceImpl service, STL stl) {
		super(service, stl, new SusiTransactionData());
	}
}
