/*
 * Keeps only the code attribute of a coded value, read as null when the attribute is absent.
 */
package pds.interactions.getPatientDetailsResponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Coded value (HL7 CV).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CV")
public class CV {

	@XmlAttribute(name = "code")
	protected String code;

	public String getCode() {
		return code;
	}
}
