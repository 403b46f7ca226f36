/*
 * Stand-in for the maker's service framework ("susi"): the SAML assertions of a request, which security
 * handlers keep in the transaction's cachedObjects under "SAMLAssertionContainer".
 */
package com.lanbelor.susi.security.saml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class SAMLAssertionContainer {
	/** One assertion as a DOM element. */
	public static class SAMLAssertion {
		private final Element assertionElement;

		public SAMLAssertion(Element assertionElement) {
			this.assertionElement = assertionElement;
		}

		public Element assertionElement() {
			return assertionElement;
		}
	}

	private final List<SAMLAssertion> list = new ArrayList<>();

	public List<SAMLAssertion> list() {
		return list;
	}
}
