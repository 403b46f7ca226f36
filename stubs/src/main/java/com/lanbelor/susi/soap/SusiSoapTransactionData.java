/*
 * Stand-in for the maker's service framework ("susi"): the data of a SOAP transaction: the request
 * parsed with SAAJ in its SOAP version, its action (WS-Addressing Action, else the SOAPAction header,
 * else the action parameter of the content type), WS-Addressing MessageID and ReplyTo, and the
 * response.
 */
package com.lanbelor.susi.soap;

import com.lanbelor.susi.http.SusiHttpTransactionData;
import com.lanbelor.translog.log.msg.STL;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SusiSoapTransactionData extends SusiHttpTransactionData {
	public static final String WSA_NS = "http://www.w3.org/2005/08/addressing";
	private static final Pattern CT_ACTION = Pattern.compile("action\\s*=\\s*\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

	/** The SOAP action of the request. */
	public static class SoapAction {
		private final String rqAction;

		SoapAction(String rqAction) {
			this.rqAction = rqAction;
		}

		public String rqAction() {
			return rqAction;
		}
	}

	private final SusiHttpSoapVersion soapVersion;
	private final SOAPMessage soapRqMessage;
	private final SoapAction soapAction;
	private final String msgID;
	private final String replyTo;
	private SOAPMessage soapRspMessage;

	public SusiSoapTransactionData(byte[] data, String contentType, String soapActionHeader) throws SOAPException, IOException {
		super(data, contentType);
		this.soapVersion = versionOf(contentType);
		MimeHeaders mh = new MimeHeaders();
		if (contentType != null) {
			mh.addHeader("Content-Type", contentType);
		}
		this.soapRqMessage = messageFactory(soapVersion).createMessage(mh, new ByteArrayInputStream(data));
		SOAPHeader header = soapRqMessage.getSOAPHeader();
		String action = wsa(header, "Action");
		if (action == null && soapActionHeader != null && !soapActionHeader.replace("\"", "").isEmpty()) {
			action = soapActionHeader.replace("\"", "").trim();
		}
		if (action == null && contentType != null) {
			Matcher m = CT_ACTION.matcher(contentType);
			action = m.find() ? m.group(1).trim() : null;
		}
		this.soapAction = new SoapAction(action);
		this.msgID = wsa(header, "MessageID");
		Element rt = header == null ? null : first(header, "ReplyTo");
		Element addr = rt == null ? null : first(rt, "Address");
		this.replyTo = addr == null ? null : addr.getTextContent().trim();
	}

	/** SOAP 1.2 for an application/soap+xml content type, else SOAP 1.1. */
	static SusiHttpSoapVersion versionOf(String contentType) {
		return contentType != null && contentType.toLowerCase().contains("application/soap+xml")
				? SusiHttpSoapVersion.SOAP1_2 : SusiHttpSoapVersion.SOAP1_1;
	}

	public static MessageFactory messageFactory(SusiHttpSoapVersion version) throws SOAPException {
		return MessageFactory.newInstance(version == SusiHttpSoapVersion.SOAP1_2 ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL);
	}

	private static Element first(Element parent, String wsaName) {
		NodeList nl = parent.getElementsByTagNameNS(WSA_NS, wsaName);
		return nl.getLength() == 0 ? null : (Element) nl.item(0);
	}

	private static String wsa(SOAPHeader header, String name) {
		Element e = header == null ? null : first(header, name);
		return e == null ? null : e.getTextContent().trim();
	}

	public SusiHttpSoapVersion soapVersion() {
		return soapVersion;
	}

	public SOAPMessage soapRqMessage() {
		return soapRqMessage;
	}

	public SoapAction soapAction() {
		return soapAction;
	}

	public String soapActionRqStr() {
		return soapAction.rqAction();
	}

	/** The WS-Addressing MessageID of the request. */
	public String soapRqMsgID() {
		return msgID;
	}

	/** The WS-Addressing MessageID of the request. */
	public String msgID() {
		return msgID;
	}

	public String replyTo() {
		return replyTo;
	}

	public Element soapRqBodyRootElem() {
		return bodyRoot(soapRqMessage);
	}

	/** The body root element of a request message. */
	public Element soapBodyRootElemRq(SOAPMessage rq) {
		return bodyRoot(rq);
	}

	/** Replaces the request body with the element. */
	public void soapRqBodyRootElem(Element root) {
		replaceBody(soapRqMessage, root);
	}

	public SOAPMessage soapRspMessage() {
		return soapRspMessage;
	}

	public void soapRspMessage(SOAPMessage rsp) {
		this.soapRspMessage = rsp;
	}

	public Element soapRspBodyRootElem() {
		return soapRspMessage == null ? null : bodyRoot(soapRspMessage);
	}

	/**
	 * Sets as response a new message in the request's SOAP version with the element as body and, when
	 * the request carried a WS-Addressing MessageID, the WS-Addressing reply headers.
	 */
	public void createSetSoapRsp(Element bodyRoot, STL stl) {
		try {
			createSetSoapRsp0(bodyRoot, stl);
		} catch (SOAPException e) {
			throw new IllegalStateException(e);
		}
	}

	private void createSetSoapRsp0(Element bodyRoot, STL stl) throws SOAPException {
		SOAPMessage rsp = messageFactory(soapVersion).createMessage();
		if (msgID != null) {
			SOAPHeader h = rsp.getSOAPHeader();
			h.addNamespaceDeclaration("wsa", WSA_NS);
			h.addHeaderElement(new javax.xml.namespace.QName(WSA_NS, "Action", "wsa")).setTextContent("urn:hl7-org:v3:" + bodyRoot.getLocalName());
			h.addHeaderElement(new javax.xml.namespace.QName(WSA_NS, "MessageID", "wsa")).setTextContent("urn:uuid:" + UUID.randomUUID());
			h.addHeaderElement(new javax.xml.namespace.QName(WSA_NS, "RelatesTo", "wsa")).setTextContent(msgID);
		}
		replaceBody(rsp, bodyRoot);
		this.soapRspMessage = rsp;
		stl.debug("response set: " + bodyRoot.getLocalName());
	}

	static Element bodyRoot(SOAPMessage msg) {
		try {
			Iterator<?> it = msg.getSOAPBody().getChildElements();
			while (it.hasNext()) {
				Object o = it.next();
				if (o instanceof Element) {
					return (Element) o;
				}
			}
			return null;
		} catch (SOAPException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void replaceBody(SOAPMessage msg, Element root) {
		try {
			msg.getSOAPBody().removeContents();
			Node n = msg.getSOAPPart().importNode(root, true);
			msg.getSOAPBody().appendChild(n);
			msg.saveChanges();
		} catch (SOAPException e) {
			throw new IllegalStateException(e);
		}
	}
}
