/*
 * Binds the person details: gender code, birth and deceased timestamps, and the GP practice,
 * written in that order. Each getter returns null when its element is missing.
 */
package pds.interactions.getPatientDetailsResponse;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMT_MT000016GB01.Person", propOrder = {"administrativeGenderCode", "birthTime", "deceasedTime", "gPPractice"})
public class COMTMT000016GB01Person {

	protected CV administrativeGenderCode;
	protected TSNHSTimestampType1 birthTime;
	protected TSNHSTimestampType1 deceasedTime;
	// The element name keeps its lowercase g and matches the gPPractice declaration scoped to this
	// class in ObjectFactory. The getter spells it getGPPractice.
	@XmlElementRef(name = "gPPractice", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
	protected JAXBElement<COMTMT000016GB01GPPractice> gPPractice;

	public CV getAdministrativeGenderCode() {
		return administrativeGenderCode;
	}

	public TSNHSTimestampType1 getBirthTime() {
		return birthTime;
	}

	public TSNHSTimestampType1 getDeceasedTime() {
		return deceasedTime;
	}

	public JAXBElement<COMTMT000016GB01GPPractice> getGPPractice() {
		return gPPractice;
	}
}
