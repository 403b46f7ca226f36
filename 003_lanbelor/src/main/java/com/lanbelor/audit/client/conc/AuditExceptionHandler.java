package com.lanbelor.audit.client.conc;

import com.lanbelor.audit.client.AuditTrailException;

/**
 * 
 *         Receives the errors of audits sent through the Disruptor, which happen on the consumer
 *         thread after send has returned
 * 
 */
public interface AuditExceptionHandler {

	/**
	 * Called with the error that stopped a batch of audits from being sent
	 */
	void setException(Exception exception) throws AuditTrailException;

	/**
	 * Called with an error the caller wants collected
	 */
	void handleException(Throwable throwable);
}
