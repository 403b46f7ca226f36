/*
 * Stand-in for the maker's transaction log library (outside code): reading SOAP messages for the log.
 */
package com.lanbelor.translog.soap;

import java.util.Iterator;

import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class STLSoapUtil {

	private STLSoapUtil() {
	}

	/**
	 * The WS-Addressing MessageID of a SOAP header (any addressing version); null when there is none,
	 * unless it is required.
	 */
	public static String getSOAPHeaderMsgID(SOAPHeader header, boolean required) throws SOAPException {
		if (header != null) {
			for (Iterator<?> it = header.getChildElements(); it.hasNext();) {
				Object o = it.next();
				if (o instanceof Node && "MessageID".equals(((Node) o).getLocalName())) {
					return ((Node) o).getTextContent().trim();
				}
			}
		}
		if (required) {
			throw new SOAPException("no WS-Addressing MessageID in the SOAP header");
		}
		return null;
	}

	/**
	 * The root element of a SOAP body: the element itself unless it is a SOAP Body, else the Body's
	 * child element; with single set, a Body with more than one child element is an error.
	 */
	public static Element getSingleBodyRootElem(Element elem, boolean single) throws SOAPException {
		if (elem == null) {
			throw new SOAPException("no SOAP body root element");
		}
		boolean body = "Body".equals(elem.getLocalName()) && (SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE.equals(elem.getNamespaceURI())
				|| SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE.equals(elem.getNamespaceURI()));
		if (!body) {
			return elem;
		}
		Element root = null;
		for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				if (root != null && single) {
					throw new SOAPException("the SOAP body has more than one child element");
				}
				root = root == null ? (Element) n : root;
			}
		}
		if (root == null) {
			throw new SOAPException("empty SOAP body");
		}
		return root;
	}
}
