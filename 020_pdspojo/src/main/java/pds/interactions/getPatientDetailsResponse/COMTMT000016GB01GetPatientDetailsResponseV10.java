/*
 * Binds the getPatientDetailsResponse-v1-0 root, whose only content is an optional subject. The
 * subject is resolved through the declaration scoped to this type in ObjectFactory, and getSubject
 * returns null when it is absent.
 */
package pds.interactions.getPatientDetailsResponse;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMT_MT000016GB01.GetPatientDetailsResponse-v1-0")
public class COMTMT000016GB01GetPatientDetailsResponseV10 {

	@XmlElementRef(name = "subject", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
	protected JAXBElement<COMTMT000016GB01Subject> subject;

	public JAXBElement<COMTMT000016GB01Subject> getSubject() {
		return subject;
	}
}
