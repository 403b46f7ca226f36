/*
 * Parses SOAP messages and XML strings into DOM documents with a parser that is namespace-aware
 * and refuses DOCTYPE declarations.
 */
package com.lanbelor.uk.pds.utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Turns SOAP messages and strings into namespace-aware DOM documents.
 */
public class DocumentUtilities {

	private DocumentUtilities() {
	}

	public static Document soapMessage2Document(SOAPMessage msg) throws SOAPException, IOException, SAXException, ParserConfigurationException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writing the message out and parsing it again gives a separate document, so changes to
		// one do not affect the other.
		msg.writeTo(out);
		return newBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
	}

	public static Document string2Document(String xml) throws SAXException, IOException, ParserConfigurationException {
		return newBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private static DocumentBuilder newBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Needed so getLocalName returns element names; callers read the root's local name.
		dbf.setNamespaceAware(true);
		// A document with any DOCTYPE fails with SAXException instead of being parsed.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return dbf.newDocumentBuilder();
	}
}
