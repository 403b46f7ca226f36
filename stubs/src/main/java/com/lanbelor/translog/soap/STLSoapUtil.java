/*
 * Stand-in for the maker's transaction log library (outside code): reading SOAP messages for the log.
 */
package com.lanbelor.translog.soap;

import java.util.Iterator;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;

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
}
