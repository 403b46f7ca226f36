package com.lanbelor.hl7.v3.handler.pprl;

/**
 * A patient attribute at an XPath of the message whose values are replaced by their PPRL encoding.
 */
public abstract class EncodableAttribute {
	private final String xpath;

	protected EncodableAttribute(String xpath) {
		this.xpath = xpath;
	}

	public String getXpath() {
		return xpath;
	}

	public abstract String encode(String value);
}
