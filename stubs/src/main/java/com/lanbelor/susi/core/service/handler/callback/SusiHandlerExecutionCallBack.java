/*
 * Stand-in for the maker's service framework ("susi"): the code of a handler, run once per
 * transaction by the service's chain.
 */
package com.lanbelor.susi.core.service.handler.callback;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.SusiHandler;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;

public abstract class SusiHandlerExecutionCallBack<T extends SusiTransactionInstance> {
	private SusiHandler handler;

	/** Called once after the configuration is loaded; a throw fails the load. */
	public void classLoaded() throws CodeSystemException {
	}

	public abstract HandlerTerminationCondition execute(T trans) throws SException;

	public SusiHandler handler() {
		return handler;
	}

	public void handler(SusiHandler handler) {
		this.handler = handler;
	}

	public String getName() {
		return handler.getKey();
	}
}
