/*
 * Stand-in for the maker's service framework ("susi"): base of the SOAP handlers.
 */
package com.lanbelor.susi.security.handler;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;

public abstract class SOAPExecutionHandler<T extends SusiTransactionInstance> extends SusiHandlerExecutionCallBack<T> {
	/** Hook run before the handler's work. */
	public void preExecute(T trans) throws SException {
	}
}
