/*
 * Turns a DOM node into XML text with a plain identity transform.
 */
package com.lanbelor.uk.pds.utilities;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class StringUtilities {

	private StringUtilities() {
	}

	/**
	 * Writes a node and its subtree, with the namespaces it uses and no XML declaration.
	 */
	public static String nodeToString(Node node) throws TransformerException {
		// A new transformer is made on each call, since Transformer instances are not thread-safe.
		// With no source element given, the output is just the serialised node.
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(node), new StreamResult(sw));
		return sw.toString();
	}
}
