/*
 * Binds the patient of a patient-details response: identifiers, one name, addresses, telecoms and
 * the person, in that element order. The three list fields are created on first read, so their
 * getters return a live, non-null list. name and patientPerson are null when absent.
 */
package pds.interactions.getPatientDetailsResponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMT_MT000016GB01.Patient", propOrder = {"id", "name", "addr", "telecom", "patientPerson"})
public class COMTMT000016GB01Patient {

	protected List<IINHSIdentifierType3> id;
	protected PNNHSPersonNameType2 name;
	protected List<ADNHSAddressType2> addr;
	protected List<TEL> telecom;
	// As an element reference, this field is matched to the patientPerson declaration scoped to
	// this class in ObjectFactory and keeps its JAXBElement wrapper.
	@XmlElementRef(name = "patientPerson", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
	protected JAXBElement<COMTMT000016GB01Person> patientPerson;

	public List<IINHSIdentifierType3> getId() {
		if (id == null) {
			id = new ArrayList<>();
		}
		return id;
	}

	public PNNHSPersonNameType2 getName() {
		return name;
	}

	public List<ADNHSAddressType2> getAddr() {
		if (addr == null) {
			addr = new ArrayList<>();
		}
		return addr;
	}

	public List<TEL> getTelecom() {
		if (telecom == null) {
			telecom = new ArrayList<>();
		}
		return telecom;
	}

	public JAXBElement<COMTMT000016GB01Person> getPatientPerson() {
		return patientPerson;
	}
}
