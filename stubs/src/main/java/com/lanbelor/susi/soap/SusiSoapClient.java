/*
 * Stand-in for the maker's service framework ("susi"): the SOAP client's check of a response for a
 * SOAP 1.1 or 1.2 fault.
 */
package com.lanbelor.susi.soap;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.soap.exception.SoapFaultException;
import com.lanbelor.translog.log.msg.STL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SusiSoapClient {

	static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

	private SusiSoapClient() {
	}

	/**
	 * Throws the fault of a response body, with its code and reason; requestMsgID (may be null) is only
	 * logged.
	 */
	public static void parseForSoapFault(Document rsp, String requestMsgID, WSE wse, STL stl) throws SoapFaultException {
		for (String ns : new String[] { SOAP11, SOAP12 }) {
			NodeList faults = rsp.getElementsByTagNameNS(ns, "Fault");
			if (faults.getLength() > 0) {
				Element fault = (Element) faults.item(0);
				String code = SOAP11.equals(ns) ? text(fault, "faultcode") : text(fault, "Value");
				String reason = SOAP11.equals(ns) ? text(fault, "faultstring") : text(fault, "Text");
				stl.error("SOAP fault from " + wse + (requestMsgID != null ? " for " + requestMsgID : "") + ": " + code + " " + reason);
				throw new SoapFaultException(code, reason);
			}
		}
	}

	private static String text(Element parent, String localName) {
		NodeList all = parent.getElementsByTagNameNS("*", localName);
		if (all.getLength() == 0) {
			all = parent.getElementsByTagName(localName);
		}
		Node n = all.item(0);
		return n == null ? null : n.getTextContent().trim();
	}
}
