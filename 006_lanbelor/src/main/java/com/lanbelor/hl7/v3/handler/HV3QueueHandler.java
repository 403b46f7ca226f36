/*
 * Queue handler that treats a transaction as successful exactly when ResponseParser.parseResponse
 * returns true for it.
 */
package com.lanbelor.hl7.v3.handler;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.hl7.client.ResponseParser;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.susi.soap.handler.SoapQueueHandler;

public class HV3QueueHandler extends SoapQueueHandler<SusiSoapTransactionInstance> {
	protected boolean isSuccess (SusiSoapTransactionInstance trans) throws SException {
		return ResponseParser.parseResponse(trans);
	}
}
