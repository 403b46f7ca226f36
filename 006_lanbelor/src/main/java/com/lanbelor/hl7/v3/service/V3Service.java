/*
 * Handles HL7 V3 SOAP transactions, logging service start, stop and alive triggers and delegating
 * them to the SOAP service base. Its main work is in handleExceptions. A protocol-specific
 * exception on a SOAP transaction is turned into an HL7 V3 response message that carries the error
 * text and code. Any other exception is left to the superclass, which produces a SOAP fault.
 * getDefaultExternalableException supplies the fallback exception info used when an exception is
 * converted to its external form.
 */
package com.lanbelor.hl7.v3.service;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.messages.creators.ResponseMessageCreator;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.susi.core.service.SusiBaseServiceImpl;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.susi.soap.SusiSoapService;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.STL;

import java.util.List;

public class V3Service extends SusiSoapService {
	
	private static final long serialVersionUID = -6607329842912479586L;

	@Override
	public void afterInitCS() throws CodeSystemException {
		super.afterInitCS();
	}
	
	@Override
	protected void serviceStart(STL stl) throws Throwable {
		stl.debug(getKey() + " is started");
	}
	
	@Override
	protected void serviceStop(STL stl) throws Throwable {
		stl.debug(getKey() + " is stopped");
	}
	@Override
	public SusiBaseServiceImpl.StatusAliveRsp alive(STL stl, SusiService service) throws SException {
		stl.debug("received alive trigger for :" + getKey());
		return super.alive(stl, service);
	}
	
	/**
	 * Returns ERROR_HANDLING_DONE when both full and partial exceptions are already handled.
	 * Returns CONTINUE for transactions that are not SOAP transactions. Otherwise it answers the
	 * error itself.
	 */
	@Override
	public HandlerTerminationCondition handleExceptions(SusiTransactionInstance trans, boolean partialErrors) throws SException {
		if(!trans.exceptionsHandled() || !trans.partialExceptionsHandled()) {
			if(trans instanceof SusiSoapTransactionInstance) {
				trans.stl().startPart(this.getClass(), "createHl7V3ErrorRsp");
				try {
					SusiSoapTransactionInstance strans = (SusiSoapTransactionInstance) trans;
					// Only the first exception of the chosen list shapes the reply, so get(0)
					// requires that list to be non-empty.
					List<SException> liste = partialErrors ? trans.partialExceptions() : trans.exceptions();
					SException ex = liste.get(0);
					if(ex.getInfo().protokollSpecificError() == SExceptionInfo.ProtocolSpecificError.YES) {
						trans.stl().debug("The Exception is a protokolspecific one - return as HL7 V3 error - " + (partialErrors ? "":" - NO PARTIAL ERROR - clear existing soapRsp to ensure unwanted data leaking"));
						try {
							// The converted exception replaces ex, so the text, code and location
							// used below come from its external form, with V3ProcessingFailed as
							// the default info.
							ex = ex.toExternalException(returnInternalExceptionInfo(), this.getDefaultExternalableException(), strans.stl());
							String errorMessage = ex.getInfo().getText();
							// The exception text is appended only when it differs from the info
							// text, ignoring case. For example, "Processing failed" and "Patient
							// unknown" give "Processing failed [Patient unknown]", while "Failed"
							// and "failed" stay "Failed".
							if(ex.getText() != null && !ex.getText().equalsIgnoreCase(errorMessage)) {
								errorMessage += (ex.getText() != null ? (" [" + ex.getText() + "]") : "");
							}
							// The response is built from the unmarshalled request body. A CE code
							// is attached only when the info has a code; otherwise null is passed.
							Message outBound = ResponseMessageCreator.createResponseMessage(MessageUnmarshaller.unmarshall(strans.data().soapRqBodyRootElem()),errorMessage, ex.getInfo().getCode() != null ? CodeCreator.createCode(ex.getInfo().getCode(), CE.class) : null,ex.getLocation());
							strans.data().createSetSoapRsp(MessageMarshaller.toDocument(outBound).getDocumentElement(), strans.stl());
						} catch(Exception e) {
							// Any failure while building or setting the HL7 reply is rethrown as
							// UnexpectedError with this service's config hierarchy.
							throw new SException(SExceptionInfoHl7V3Server.UnexpectedError, e.getMessage(), buildCfgHierarchyInfo(), e);
						}
					} else {
						trans.stl().debug("The Exception is NO protokolspecific error - return Soap Fault");
						// Non-protocol errors are delegated so the superclass can produce its SOAP
						// fault response.
						super.handleExceptions(strans, partialErrors);
					}
				} finally {
					// Runs even when an exception escapes, so the log part started for
					// createHl7V3ErrorRsp is always closed.
					trans.stl().stopActPart();
				}
				return HandlerTerminationCondition.ERROR_HANDLING_DONE; // we are done, go to the error handlers - we dont know about partial or 'hard' errors here, user is responsible to check for it and answer accordingly
			} else {
				return HandlerTerminationCondition.CONTINUE;
			}
		} else {
			return HandlerTerminationCondition.ERROR_HANDLING_DONE; // all is done. so no processing is nessesary
		}
	}

	/**
	 * Passed into toExternalException as the fallback when exceptions are externalized in
	 * handleExceptions.
	 */
	@Override
	public SExceptionInfo getDefaultExternalableException() {
		return SExceptionInfoHl7V3Server.V3ProcessingFailed;
	}
	
}
