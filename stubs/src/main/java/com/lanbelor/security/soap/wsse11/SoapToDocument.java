/*
 * Stand-in for the maker's WS-Security library (outside code, not part of this project): a SOAP
 * message as a plain DOM document.
 */
package com.lanbelor.security.soap.wsse11;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class SoapToDocument {

	/** The envelope of the message, parsed into a new namespace aware document. */
	public Document toDocument(SOAPMessage message) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newDefaultInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
	}
}
