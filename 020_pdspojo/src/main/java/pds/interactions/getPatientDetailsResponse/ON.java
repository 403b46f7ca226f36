/*
 * Keeps an organization name as mixed content, with its text held as String entries in one list.
 */
package pds.interactions.getPatientDetailsResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;

/**
 * Organisation name (HL7 ON), mixed content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ON")
public class ON {

	@XmlMixed
	protected List<Serializable> content;

	/**
	 * The list is created on first read, so a missing name gives an empty list instead of null.
	 */
	public List<Serializable> getContent() {
		if (content == null) {
			content = new ArrayList<>();
		}
		return content;
	}
}
