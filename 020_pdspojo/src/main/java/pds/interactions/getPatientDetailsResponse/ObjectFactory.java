/*
 * Registers the element declarations behind every element-reference field in this package. The
 * root, getPatientDetailsResponse-v1-0, has no scope. subject, patientPerson, gPPractice and
 * locationOrganization are each scoped to the class whose field refers to them. JAXB matches a
 * reference by namespace, name and scope, so renaming an element or moving a field to another
 * class needs the matching declaration changed as well. Each method wraps a value in a JAXBElement
 * with the same name, declared type and scope as its annotation.
 */
package pds.interactions.getPatientDetailsResponse;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Declares the response root and the nillable children that are read as JAXBElement.
 */
@XmlRegistry
public class ObjectFactory {

	private static final String NS = "urn:hl7-org:v3";

	/**
	 * The null scope makes this a global element, which lets a document start with it.
	 */
	@XmlElementDecl(namespace = NS, name = "getPatientDetailsResponse-v1-0")
	public JAXBElement<COMTMT000016GB01GetPatientDetailsResponseV10> createGetPatientDetailsResponseV10(COMTMT000016GB01GetPatientDetailsResponseV10 value) {
		return new JAXBElement<>(new QName(NS, "getPatientDetailsResponse-v1-0"), COMTMT000016GB01GetPatientDetailsResponseV10.class, null, value);
	}

	@XmlElementDecl(namespace = NS, name = "subject", scope = COMTMT000016GB01GetPatientDetailsResponseV10.class)
	public JAXBElement<COMTMT000016GB01Subject> createSubject(COMTMT000016GB01Subject value) {
		return new JAXBElement<>(new QName(NS, "subject"), COMTMT000016GB01Subject.class, COMTMT000016GB01GetPatientDetailsResponseV10.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "patientPerson", scope = COMTMT000016GB01Patient.class)
	public JAXBElement<COMTMT000016GB01Person> createPatientPerson(COMTMT000016GB01Person value) {
		return new JAXBElement<>(new QName(NS, "patientPerson"), COMTMT000016GB01Person.class, COMTMT000016GB01Patient.class, value);
	}

	/**
	 * The scope is the Person class, matching where the gPPractice field sits.
	 */
	@XmlElementDecl(namespace = NS, name = "gPPractice", scope = COMTMT000016GB01Person.class)
	public JAXBElement<COMTMT000016GB01GPPractice> createGPPractice(COMTMT000016GB01GPPractice value) {
		return new JAXBElement<>(new QName(NS, "gPPractice"), COMTMT000016GB01GPPractice.class, COMTMT000016GB01Person.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "locationOrganization", scope = COMTMT000016GB01GPPractice.class)
	public JAXBElement<COMTMT000016GB01Organization> createLocationOrganization(COMTMT000016GB01Organization value) {
		return new JAXBElement<>(new QName(NS, "locationOrganization"), COMTMT000016GB01Organization.class, COMTMT000016GB01GPPractice.class, value);
	}
}
