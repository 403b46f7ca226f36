/*
 * Forwards a SOAP request to a web service endpoint using the inherited forwarding logic.
 * Forwarding failures can optionally be relabelled with a configured exception info. The reply is
 * then checked with ResponseParser to decide whether the transaction continues or stops with error
 * finalisation. The exception info comes from either an Exception/Fault child or the
 * exceptionInfoKey attribute, and is fixed once in classLoaded().
 */
package com.lanbelor.hl7.v3.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemItemNotFoundException;
import com.lanbelor.codesystem.exception.CodeSystemUniqueAttributeConstraintViolation;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoBase;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.susi.core.exception.SusiExceptionCOB;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.hl7.client.ResponseParser;
import com.lanbelor.susi.security.handler.ForwardSoapToWse;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

public class ForwardHL7SoapToWse extends ForwardSoapToWse {

	/**
	 * While null, forwarding errors are rethrown unchanged.
	 */
	protected SExceptionInfoBase exceptionInfo = null;

	static {
		// Loads the HL7 V3 server exception infos when this class is initialised, before
		// classLoaded() looks up any exceptionInfoKey.
		SExceptionInfoHl7V3Server.init();
	}

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		final SusiExceptionCOB exception = (SusiExceptionCOB) new IteratorCOBImpl(
				SusiExceptionCOB.class, this.handler().getChilds()).iterator().next();
		if (exception != null) {
			exceptionInfo = exception.getInfo();
		}
		final String exceptionInfoKey = this.handler().getAttrVal("exceptionInfoKey");
		if (exceptionInfoKey != null) {
			// Configuring both a fault child and a key is rejected at load time, so exactly one
			// source can ever apply.
			if (exceptionInfo != null) {
				throw new CodeSystemUniqueAttributeConstraintViolation(
						"you can either use an 'exceptionInfoKey' :" + exceptionInfoKey
								+ ", or an Exception/Fault (" + exception.buildCfgHierarchyInfo()
								+ ") child - but not both");
			}
			exceptionInfo = SExceptionInfoBase.exceptionInfoForCode(exceptionInfoKey);
			// An unknown key fails loading instead of leaving errors unmapped at runtime.
			if (exceptionInfo == null) {
				throw new CodeSystemItemNotFoundException(
						"the 'exceptionInfoKey' :" + exceptionInfoKey + ", is NOT available");
			}
		}
	}

	@Override
	public HandlerTerminationCondition execute(final SusiSoapTransactionInstance trans) throws SException {
		try {
			super.execute(trans);
		} catch (SException e) {
			if (exceptionInfo == null) {
				throw e;
			} else {
				// Keeps the original message and cause but reports them under the configured
				// exception info.
				throw new SException(exceptionInfo, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
			}
		}

		// Read the soap and Set the Return Condition
		if (!ResponseParser.parseResponse(trans, treatExceptionAs)) {
			return HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE;
		}
		return HandlerTerminationCondition.CONTINUE;
	}
}
