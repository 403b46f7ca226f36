/*
 * Gives JAXB the two element declarations this package needs. The root declaration has no scope,
 * which lets a document whose top element is getNHSNumberResponse-v1-0 be unmarshalled. The
 * subject declaration is scoped to the response type and backs that type's element-reference
 * field. NS matches the namespace in package-info and on the field annotations.
 */
package pds.interactions.getNHSNumberResponse;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Declares the response root and its subject, which is read as JAXBElement.
 */
@XmlRegistry
public class ObjectFactory {

	private static final String NS = "urn:hl7-org:v3";

	@XmlElementDecl(namespace = NS, name = "getNHSNumberResponse-v1-0")
	public JAXBElement<COMTMT000014GB01GetNHSNumberResponseV10> createGetNHSNumberResponseV10(COMTMT000014GB01GetNHSNumberResponseV10 value) {
		return new JAXBElement<>(new QName(NS, "getNHSNumberResponse-v1-0"), COMTMT000014GB01GetNHSNumberResponseV10.class, null, value);
	}

	@XmlElementDecl(namespace = NS, name = "subject", scope = COMTMT000014GB01GetNHSNumberResponseV10.class)
	public JAXBElement<COMTMT000014GB01Subject> createSubject(COMTMT000014GB01Subject value) {
		return new JAXBElement<>(new QName(NS, "subject"), COMTMT000014GB01Subject.class, COMTMT000014GB01GetNHSNumberResponseV10.class, value);
	}
}
