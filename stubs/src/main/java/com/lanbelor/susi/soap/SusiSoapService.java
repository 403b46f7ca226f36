/*
 * Stand-in for the maker's service framework ("susi"): a SOAP service. Its errors are answered with
 * a SOAP fault (of the request's SOAP version) built from the first exception, made external.
 */
package com.lanbelor.susi.soap;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.SusiBaseServiceImpl;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.susi.http.SusiHttpTransactionData.SusiHttpSoapVersion;
import com.lanbelor.translog.log.msg.STL;

import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

public class SusiSoapService extends SusiBaseServiceImpl {
	private static final long serialVersionUID = 1L;

	public SusiSoapTransactionInstance newTransaction(STL stl, SusiSoapTransactionData data) {
		return new SusiSoapTransactionInstance(this, stl, data);
	}

	@Override
	public HandlerTerminationCondition handleExceptions(SusiTransactionInstance trans, boolean partialErrors) throws SException {
		super.handleExceptions(trans, partialErrors);
		List<SException> list = partialErrors ? trans.partialExceptions() : trans.exceptions();
		if (trans instanceof SusiSoapTransactionInstance && !list.isEmpty()) {
			SException ex = list.get(0).toExternalException(returnInternalExceptionInfo(), getDefaultExternalableException(), trans.stl());
			setFault((SusiSoapTransactionInstance) trans, "[" + ex.getInfo().getCode() + "] " + ex.getInfo().getText()
					+ (ex.getText() != null ? " - " + ex.getText() : ""));
		}
		return HandlerTerminationCondition.ERROR_HANDLING_DONE;
	}

	@Override
	protected void onErrorHandlingFailed(SusiTransactionInstance trans, Exception e) {
		if (trans instanceof SusiSoapTransactionInstance) {
			setFault((SusiSoapTransactionInstance) trans, getDefaultExternalableException().getText());
		}
	}

	private static void setFault(SusiSoapTransactionInstance trans, String text) {
		try {
			SusiHttpSoapVersion v = trans.data().soapVersion();
			SOAPMessage msg = SusiSoapTransactionData.messageFactory(v).createMessage();
			SOAPFault f = msg.getSOAPBody().addFault();
			f.setFaultCode(v == SusiHttpSoapVersion.SOAP1_2 ? SOAPConstants.SOAP_RECEIVER_FAULT
					: new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Server"));
			f.setFaultString(text);
			msg.saveChanges();
			trans.data().soapRspMessage(msg);
		} catch (SOAPException e) {
			trans.stl().error("unable to create the SOAP fault", e);
		}
	}
}
