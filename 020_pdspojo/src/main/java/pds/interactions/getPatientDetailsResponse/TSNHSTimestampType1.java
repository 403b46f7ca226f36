/*
 * Binds an HL7 timestamp whose only content is the value attribute, kept as the raw string;
 * getValue returns null when the attribute is missing.
 */
package pds.interactions.getPatientDetailsResponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TS.NHS.TimestampType1")
public class TSNHSTimestampType1 {

	@XmlAttribute(name = "value")
	protected String value;

	public String getValue() {
		return value;
	}
}
