/*
 * Links the patient-details subject to its patient; getPatient returns null when none was read.
 */
package pds.interactions.getPatientDetailsResponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMT_MT000016GB01.Subject")
public class COMTMT000016GB01Subject {

	protected COMTMT000016GB01Patient patient;

	public COMTMT000016GB01Patient getPatient() {
		return patient;
	}
}
