/*
 * Stand-in for the maker's service framework ("susi"): forwards the SOAP request to an endpoint (the
 * one set with setForwardTo on the transaction, else the handler's WSE child) and sets the answer as
 * the transaction's response; the handlers after it run in the response phase. Attribute
 * treatExceptionAs (ERROR, PARTIAL_ERROR): how a negative answer is recorded.
 */
package com.lanbelor.susi.security.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.soap.SoapPoster;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

import javax.xml.soap.SOAPMessage;

public class ForwardSoapToWse extends SOAPExecutionHandler<SusiSoapTransactionInstance> {
	public enum TreatExceptionAs {
		ERROR, PARTIAL_ERROR
	}

	protected TreatExceptionAs treatExceptionAs = TreatExceptionAs.ERROR;
	private WSE wse;

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		try {
			treatExceptionAs = TreatExceptionAs.valueOf(handler().getAttrVal("treatExceptionAs", "ERROR"));
		} catch (IllegalArgumentException e) {
			throw new CodeSystemException("bad treatExceptionAs in " + handler().buildCfgHierarchyInfo(), e);
		}
		wse = new IteratorCOBImpl<WSE>(WSE.class, handler().getChilds()).iterator().next();
	}

	@Override
	public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
		preExecute(trans);
		WSE target = trans.forwardTo() != null ? trans.forwardTo() : wse;
		if (target == null) {
			throw new SException(SExceptionInfoSoap.UnableToForwardSoapRq, "no WSE to forward to", handler().buildCfgHierarchyInfo());
		}
		String action = trans.forwardAction() != null ? trans.forwardAction() : trans.data().soapActionRqStr();
		trans.stl().info("forward " + action + " to " + target.url());
		try {
			SOAPMessage rsp = SoapPoster.post(target.URL(), trans.data().soapRqMessage(), trans.data().soapVersion(), action,
					trans.forwardConnectTimeout(), trans.forwardReadTimeout());
			trans.data().soapRspMessage(rsp);
			trans.requestPhase(false);
			if (rsp != null && rsp.getSOAPBody().hasFault()) {
				throw new SException(SExceptionInfoSoap.UnableToForwardSoapRq, "SOAP fault from " + target.url() + ": "
						+ rsp.getSOAPBody().getFault().getFaultString(), handler().buildCfgHierarchyInfo());
			}
		} catch (SException e) {
			throw e;
		} catch (Exception e) {
			throw new SException(SExceptionInfoSoap.UnableToForwardSoapRq, e.toString(), handler().buildCfgHierarchyInfo(), e);
		}
		return HandlerTerminationCondition.CONTINUE;
	}
}
