/*
 * Stand-in for the maker's SAML library (outside code, not part of this project): reads SAML 2
 * assertions as DOM.
 */
package com.lanbelor.saml;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class SAML2Utilities {

	static final String SAML2_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
	/** The XSPA subject id attribute: the user's name. */
	static final String SUBJECT_ID = "urn:oasis:names:tc:xspa:1.0:subject:subject-id";

	private SAML2Utilities() {
	}

	/** The element as SAML 2 assertion; an IllegalArgumentException when it is none. */
	public static Element fromElement(Element element) {
		if (!SAML2_NS.equals(element.getNamespaceURI()) || !"Assertion".equals(element.getLocalName())) {
			throw new IllegalArgumentException("no SAML 2 assertion: {" + element.getNamespaceURI() + "}" + element.getLocalName());
		}
		return element;
	}

	/**
	 * The user as IHE XUA names it in audits: alias&lt;user@issuer&gt;, the alias being the subject-id
	 * attribute (left out when absent), the user the subject's NameID and the issuer the assertion's
	 * Issuer.
	 */
	public static String getUserNameForAudit(Element assertion) {
		String alias = null;
		NodeList attributes = assertion.getElementsByTagNameNS(SAML2_NS, "Attribute");
		for (int i = 0; i < attributes.getLength() && alias == null; i++) {
			Element attribute = (Element) attributes.item(i);
			if (SUBJECT_ID.equals(attribute.getAttribute("Name"))) {
				alias = text(attribute, "AttributeValue");
			}
		}
		String user = text(assertion, "NameID") + "@" + text(assertion, "Issuer");
		return alias == null ? "<" + user + ">" : alias + "<" + user + ">";
	}

	private static String text(Element parent, String name) {
		NodeList nl = parent.getElementsByTagNameNS(SAML2_NS, name);
		return nl.getLength() == 0 ? null : nl.item(0).getTextContent().trim();
	}
}
