/*
 * Binds a GP practice: its address, and its location organization as an element reference that
 * JAXB resolves through the scoped locationOrganization declaration in ObjectFactory. propOrder
 * puts addr first. Both getters return null when the element is missing.
 */
package pds.interactions.getPatientDetailsResponse;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMT_MT000016GB01.GPPractice", propOrder = {"addr", "locationOrganization"})
public class COMTMT000016GB01GPPractice {

	protected ADNHSAddressType2 addr;
	@XmlElementRef(name = "locationOrganization", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
	protected JAXBElement<COMTMT000016GB01Organization> locationOrganization;

	public ADNHSAddressType2 getAddr() {
		return addr;
	}

	public JAXBElement<COMTMT000016GB01Organization> getLocationOrganization() {
		return locationOrganization;
	}
}
