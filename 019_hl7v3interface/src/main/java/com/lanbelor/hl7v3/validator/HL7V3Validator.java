/*
 * Checks an HL7 v3 message element against the schema named by its root element's local name, and
 * reports findings instead of throwing them. validate copies the element into a new
 * namespace-aware document and takes the compiled Schema from a cache keyed by interaction name,
 * compiling it from the class path on first use. It then installs an error handler that files each
 * warning, error and fatal error into the matching list of one ValidationReport. Each finding is
 * located by the XPath that xpath builds from the validator's current DOM node.
 */
package com.lanbelor.hl7v3.validator;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Validates an HL7 v3 message against the XML Schema of its interaction: the HL7 v3 Normative Edition
 * 2008 multicacheschemas/&lt;root element name&gt;.xsd on the class path, with the JDK's own XML Schema validator.
 */
public final class HL7V3Validator {
	private static final String SCHEMA_DIR = "/schema/HL7V3/NE2008/multicacheschemas/";
	private static final Map<String, Schema> SCHEMAS = new ConcurrentHashMap<>();

	private HL7V3Validator() {
	}

	private static Schema schema(String interaction) throws SAXException {
		Schema s = SCHEMAS.get(interaction);
		if (s == null) {
			URL url = HL7V3Validator.class.getResource(SCHEMA_DIR + interaction + ".xsd");
			// A missing .xsd raises SAXException and nothing is cached, so a later call for the
			// same interaction looks it up again.
			if (url == null) {
				throw new SAXException("no HL7 v3 schema for " + interaction);
			}
			s = SchemaFactory.newDefaultInstance().newSchema(url);
			SCHEMAS.put(interaction, s);
		}
		return s;
	}

	public static ValidationReport validate(Element message) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newDefaultInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		// Importing into an empty document makes the message the document root, so validation and
		// the XPaths start at its own element even when it sat inside a larger document.
		doc.appendChild(doc.importNode(message, true));
		Validator v = schema(message.getLocalName()).newValidator();
		ValidationReport report = new ValidationReport();
		v.setErrorHandler(new ErrorHandler() {
			private ValidationResult result(SAXParseException e) {
				Node n = null;
				try {
					// This Xerces property gives the element being validated. A validator that
					// does not know it throws, and the location is then an empty string.
					n = (Node) v.getProperty("http://apache.org/xml/properties/dom/current-element-node");
				} catch (SAXException ignored) {
					// no current node: the XPath stays empty
				}
				return new ValidationResult(xpath(n), e.getMessage());
			}

			@Override
			public void warning(SAXParseException e) {
				report.getWarnings().add(result(e));
			}

			@Override
			public void error(SAXParseException e) {
				report.getErrors().add(result(e));
			}

			@Override
			public void fatalError(SAXParseException e) {
				report.getFatalErrors().add(result(e));
			}
		});
		v.validate(new DOMSource(doc));
		return report;
	}

	/**
	 * Walks up to the document node, prepending each element with its 1-based position among
	 * same-named element siblings. For example, the second id directly under a PRPA_IN201301UV02
	 * root gives /hl7:PRPA_IN201301UV02[1]/hl7:id[2].
	 */
	private static String xpath(Node n) {
		StringBuilder sb = new StringBuilder();
		for (; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
			int i = 1;
			for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling()) {
				if (s.getNodeType() == Node.ELEMENT_NODE && n.getLocalName().equals(s.getLocalName())) {
					i++;
				}
			}
			sb.insert(0, "/hl7:" + n.getLocalName() + "[" + i + "]");
		}
		return sb.toString();
	}
}
