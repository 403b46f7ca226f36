package com.lanbelor.hl7v3.util;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Marshals HL7 v3 messages (and any other root element of the model) to DOM, with the one JAXB context
 * of the model that MarshallerProvider makes.
 */
public final class MessageMarshaller {
	private MessageMarshaller() {
	}

	public static Document toDocument(Object message) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		MarshallerProvider.getContext().createMarshaller().marshal(message, doc);
		return doc;
	}
}
