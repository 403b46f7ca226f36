/*
 * Turns a DOM element into a Message of the HL7 v3 model, using a new unmarshaller from the shared
 * context each time. A null element, or a root that does not bind to a Message, fails with
 * JAXBException.
 */
package com.lanbelor.hl7v3.util;

import com.lanbelor.hl7v3.ws.interfaces.Message;

import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;

import org.w3c.dom.Element;

/**
 * Unmarshals an HL7 v3 message element (PRPA_IN2013xx, MCCI_IN000002UV01, ...) into the model.
 */
public final class MessageUnmarshaller {
	private MessageUnmarshaller() {
	}

	public static Message unmarshall(Element element) throws JAXBException {
		if (element == null) {
			throw new JAXBException("no HL7 v3 message element");
		}
		// getValue unwraps a JAXBElement result, so roots declared in the ObjectFactory and
		// @XmlRootElement classes both come back as the bound object.
		Object o = JAXBIntrospector.getValue(MarshallerProvider.getContext().createUnmarshaller().unmarshal(element));
		if (!(o instanceof Message)) {
			throw new JAXBException(element.getLocalName() + " is no HL7 v3 message");
		}
		return (Message) o;
	}
}
