/*
 * Stand-in for the maker's SOAP library (outside code): builds a SOAP envelope (SAAJ) of the endpoint's
 * protocol around a document, with the WS-Addressing headers of the parameters.
 */
package com.lanbelor.soap;

import com.lanbelor.soap.parameter.SoapParameter;

import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class SoapMessageCreator {

	public static final String WSA = "http://www.w3.org/2005/08/addressing";

	private final SoapMessageCreatorCallBack callBack;

	public SoapMessageCreator(SoapMessageCreatorCallBack callBack) {
		this.callBack = callBack;
	}

	/** The body holds the document's root element; Action, To, MessageID (new urn:uuid when none) and the optional ReplyTo, FaultTo, RelatesTo go in the header. */
	public SOAPMessage createSoap(SoapParameter parameter, Document body) throws Exception {
		SOAPMessage msg = MessageFactory.newInstance(parameter.getEndpoint().getProtocol()).createMessage();
		SOAPHeader header = msg.getSOAPHeader();
		add(header, "Action", parameter.getAction());
		add(header, "To", parameter.getEndpoint().getUrl());
		add(header, "MessageID", parameter.getMessageID() != null ? parameter.getMessageID() : "urn:uuid:" + UUID.randomUUID());
		if (parameter.getReplyTo() != null)
			header.addHeaderElement(new QName(WSA, "ReplyTo", "wsa")).addChildElement(new QName(WSA, "Address", "wsa")).addTextNode(parameter.getReplyTo());
		if (parameter.getFaultTo() != null)
			header.addHeaderElement(new QName(WSA, "FaultTo", "wsa")).addChildElement(new QName(WSA, "Address", "wsa")).addTextNode(parameter.getFaultTo());
		add(header, "RelatesTo", parameter.getRelatesTo());
		if (body != null)
			msg.getSOAPBody().addDocument(body);
		msg.saveChanges();
		if (callBack != null)
			callBack.soapMessageCreated(msg);
		return msg;
	}

	private static void add(SOAPHeader header, String name, String value) throws Exception {
		if (value != null)
			header.addHeaderElement(new QName(WSA, name, "wsa")).addTextNode(value);
	}
}
