package com.lanbelor.hl7v3.util;

import com.lanbelor.hl7v3.ws.common.ObjectFactory;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Marshals HL7 v3 messages (and any other root element of the model) to DOM. The JAXB context of the
 * model is made once and shared with MessageUnmarshaller.
 */
public final class MessageMarshaller {
	private static JAXBContext context;

	private MessageMarshaller() {
	}

	static synchronized JAXBContext context() throws JAXBException {
		if (context == null) {
			context = JAXBContext.newInstance(ObjectFactory.class);
		}
		return context;
	}

	public static Document toDocument(Object message) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		context().createMarshaller().marshal(message, doc);
		return doc;
	}
}
