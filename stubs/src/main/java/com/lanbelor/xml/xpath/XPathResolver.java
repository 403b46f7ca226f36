/*
 * Stand-in for the maker's XML library (outside code, not part of this project):
 * XPath evaluation over DOM nodes with the JDK's javax.xml.xpath.
 */
package com.lanbelor.xml.xpath;

import java.util.Iterator;
import java.util.function.Function;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathNodes;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathResolver {

	private final XMLNamespaceResolver namespaceResolver;

	public XPathResolver(XMLNamespaceResolver namespaceResolver) {
		this.namespaceResolver = namespaceResolver;
	}

	private XPath newXPath() {
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(namespaceResolver);
		return xpath;
	}

	/**
	 * The text of the first node the expression selects, or null when it selects none; for an expression
	 * of another type (e.g. string(...)) its value as text.
	 */
	public String resolveSingleValue(Node node, String expression) throws XPathExpressionException {
		Object value = newXPath().evaluateExpression(expression, node).value();
		if (value instanceof XPathNodes nodes) {
			Iterator<Node> first = nodes.iterator();
			return first.hasNext() ? first.next().getTextContent() : null;
		}
		return value instanceof Node found ? found.getTextContent() : String.valueOf(value);
	}

	/** Replaces the text (element, text node) or value (attribute) of every selected node by update(old value). */
	public void updateContent(Element root, String expression, Function<String, String> update) throws XPathExpressionException {
		NodeList nodes = (NodeList) newXPath().evaluate(expression, root, XPathConstants.NODESET);
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE || n.getNodeType() == Node.TEXT_NODE)
				n.setTextContent(update.apply(n.getTextContent()));
			else
				n.setNodeValue(update.apply(n.getNodeValue()));
		}
	}
}
