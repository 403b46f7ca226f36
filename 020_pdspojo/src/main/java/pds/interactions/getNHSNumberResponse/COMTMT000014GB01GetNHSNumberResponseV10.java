/*
 * Binds the getNHSNumberResponse-v1-0 root, which holds only an optional subject. JAXB resolves
 * the subject through the scoped subject declaration in ObjectFactory and returns it wrapped in a
 * JAXBElement, or null when it is absent.
 */
package pds.interactions.getNHSNumberResponse;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMT_MT000014GB01.GetNHSNumberResponse-v1-0")
public class COMTMT000014GB01GetNHSNumberResponseV10 {

	@XmlElementRef(name = "subject", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
	protected JAXBElement<COMTMT000014GB01Subject> subject;

	public JAXBElement<COMTMT000014GB01Subject> getSubject() {
		return subject;
	}
}
