/*
 * Stand-in for the maker's service framework ("susi"): what a handler tells the chain to do next.
 */
package com.lanbelor.susi.core.service.handler;

public enum HandlerTerminationCondition {
	/** run the next handler */
	CONTINUE,
	/** error handling is finished */
	ERROR_HANDLING_DONE,
	/** skip the remaining handlers and answer with the response as it is */
	STOP_TRANSACTION_EXCUTE_FINALIZE,
	/** skip the remaining handlers and take the error path */
	STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE
}
