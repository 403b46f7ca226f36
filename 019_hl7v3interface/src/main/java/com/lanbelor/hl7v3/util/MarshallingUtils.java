package com.lanbelor.hl7v3.util;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;

/**
 * Converts between HL7 v3 model classes of the same XML layout (e.g. the patient of a PDQ answer into
 * the patient of a PIX revise) by marshalling to DOM and unmarshalling as the other class.
 */
public class MarshallingUtils {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> T convert(Object source, Marshaller marshaller, Unmarshaller unmarshaller, Class<T> type) throws JAXBException {
		Object root = source.getClass().isAnnotationPresent(XmlRootElement.class) ? source
				: new JAXBElement(new QName("urn:hl7-org:v3", "converted"), source.getClass(), source);
		DOMResult result = new DOMResult();
		marshaller.marshal(root, result);
		return unmarshaller.unmarshal(((Document) result.getNode()).getDocumentElement(), type).getValue();
	}
}
