/*
 * Answers every SOAP transaction with a canned response file. The file is read once at load time
 * from the soapFilePath attribute. On each request it is parsed in the same SOAP version as the
 * request and linked to the request through its WS-Addressing RelatesTo header.
 */
package com.lanbelor.hl7.v3.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class FileBasedSoapServerHandler extends SusiHandlerExecutionCallBack<SusiSoapTransactionInstance> {
	/**
	 * Raw file bytes loaded in classLoaded(). A fresh stream over them gives every request its own
	 * SOAPMessage to modify.
	 */
	private byte[] soapContent;

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		try {
			this.soapContent = Files.readAllBytes(Paths.get(this.handler().getAttrVal("soapFilePath")));
		} catch (final Exception e) {
			// Any failure to read the file stops the handler from loading.
			throw new CodeSystemException("An Exception happened when reading the SOAP message");
		}

	}

	@Override
	public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
		try {
			// Any version other than SOAP 1.1 is parsed with the SOAP 1.2 message factory.
			final boolean is1_1 = trans.data().soapVersion() == SusiHttpTransactionData.SusiHttpSoapVersion.SOAP1_1;
			// Build the response message from the file content
			final SOAPMessage soapRspMessage = MessageFactory
					.newInstance(is1_1 ? "SOAP 1.1 Protocol" : "SOAP 1.2 Protocol")
					.createMessage(null, new ByteArrayInputStream(this.soapContent));
			// Point the RelatesTo header of the response to the request message ID
			soapRspMessage.getSOAPHeader().getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "RelatesTo")
					.item(0).setTextContent(trans.data().soapRqMsgID());
			trans.data().soapRspMessage(soapRspMessage);
		} catch (IOException | SOAPException e) {
			throw new SException(SExceptionInfoXDS.UnexpectedError, handler().buildCfgHierarchyInfo(), e);
		}
		return HandlerTerminationCondition.CONTINUE;
	}

}
