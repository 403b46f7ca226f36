/*
 * Carries the root and extension attributes of one identifier in the patient-details response.
 * Each is null when its attribute is absent.
 */
package pds.interactions.getPatientDetailsResponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "II.NHS.IdentifierType3")
public class IINHSIdentifierType3 {

	@XmlAttribute(name = "root")
	protected String root;
	@XmlAttribute(name = "extension")
	protected String extension;

	public String getRoot() {
		return root;
	}

	public String getExtension() {
		return extension;
	}
}
