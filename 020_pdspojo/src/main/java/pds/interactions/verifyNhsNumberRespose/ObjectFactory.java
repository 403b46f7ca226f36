/*
 * Registry that JAXB reads for the verify response's element names: the root maps to the response
 * class and component maps to the component type, so both unmarshal as JAXBElement wrappers.
 */
package pds.interactions.verifyNhsNumberRespose;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Declares the response root and its component, which is read as JAXBElement.
 */
@XmlRegistry
public class ObjectFactory {

	private static final String NS = "urn:hl7-org:v3";

	@XmlElementDecl(namespace = NS, name = "verifyNHSNumberResponse-v1-0")
	public JAXBElement<COMTMT000013GB01VerifyNHSNumberResponseV10> createVerifyNHSNumberResponseV10(COMTMT000013GB01VerifyNHSNumberResponseV10 value) {
		return new JAXBElement<>(new QName(NS, "verifyNHSNumberResponse-v1-0"), COMTMT000013GB01VerifyNHSNumberResponseV10.class, null, value);
	}

	@XmlElementDecl(namespace = NS, name = "component", scope = COMTMT000013GB01VerifyNHSNumberResponseV10.class)
	public JAXBElement<COMTMT000013GB01Component> createComponent(COMTMT000013GB01Component value) {
		// The third argument, the scope class, limits this declaration to component children of
		// the response root.
		return new JAXBElement<>(new QName(NS, "component"), COMTMT000013GB01Component.class, COMTMT000013GB01VerifyNHSNumberResponseV10.class, value);
	}
}
