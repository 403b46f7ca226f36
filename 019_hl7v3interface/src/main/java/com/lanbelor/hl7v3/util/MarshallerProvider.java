package com.lanbelor.hl7v3.util;

import com.lanbelor.hl7v3.ws.common.COCTMT150002UV01Organization;
import com.lanbelor.hl7v3.ws.common.ObjectFactory;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Hands out JAXB marshallers and unmarshallers of the HL7 v3 model (com.lanbelor.hl7v3.ws.common). The PIX
 * manager, PDQ supplier and XCPD gateway messages all live in that one package, so one JAXBContext, made on the
 * first call and kept, serves them all. Marshallers and unmarshallers are not thread-safe: each call returns a
 * new one. The context also knows an Organization root element (a COCT_MT150002UV01 organization document, as
 * the mapping configuration tool reads one).
 */
public class MarshallerProvider {

	private static JAXBContext context;

	/**
	 * An organization document: an &lt;Organization xmlns="urn:hl7-org:v3"&gt; root element.
	 */
	@XmlRootElement(name = "Organization", namespace = "urn:hl7-org:v3")
	@XmlType(name = "OrganizationDocument", namespace = "urn:hl7-org:v3")
	public static class OrganizationDocument extends COCTMT150002UV01Organization {
	}

	static synchronized JAXBContext getContext() throws JAXBException {
		if(context == null)
			context = JAXBContext.newInstance(ObjectFactory.class, OrganizationDocument.class);
		return context;
	}

	public static Marshaller getPixManagerMarshaller() throws JAXBException {
		return getContext().createMarshaller();
	}

	public static Unmarshaller getPixManagerUnmarshaller() throws JAXBException {
		return getContext().createUnmarshaller();
	}

	public static Marshaller getPdqSupplierMarshaller() throws JAXBException {
		return getContext().createMarshaller();
	}

	public static Unmarshaller getPdqSupplierUnmarshaller() throws JAXBException {
		return getContext().createUnmarshaller();
	}

	public static Marshaller getXcpdGatewayMarshaller() throws JAXBException {
		return getContext().createMarshaller();
	}

	public static Unmarshaller getXcpdGatewayUnmarshaller() throws JAXBException {
		return getContext().createUnmarshaller();
	}
}
