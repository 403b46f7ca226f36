/*
 * Stand-in for the maker's WS-Security library (outside code, not part of this project): reads the
 * WS-Security 1.1 header of a SOAP envelope. Only the lookup of SAML 2 assertions is here, without
 * checking the header's signatures and times.
 */
package com.lanbelor.security.soap.wsse11;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WSSE11SoapSecurityValidator {

	static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	static final String SAML2_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

	private final Document envelope;

	public WSSE11SoapSecurityValidator(Document envelope) {
		this.envelope = envelope;
	}

	/** The SAML 2 assertions that are children of a wsse:Security header, in document order. */
	public List<Element> getSAML2AssertionsBypassingHeaderValidation() {
		List<Element> assertions = new ArrayList<>();
		NodeList security = envelope.getElementsByTagNameNS(WSSE_NS, "Security");
		for (int i = 0; i < security.getLength(); i++) {
			for (Node n = security.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
				if (SAML2_NS.equals(n.getNamespaceURI()) && "Assertion".equals(n.getLocalName())) {
					assertions.add((Element) n);
				}
			}
		}
		return assertions;
	}
}
