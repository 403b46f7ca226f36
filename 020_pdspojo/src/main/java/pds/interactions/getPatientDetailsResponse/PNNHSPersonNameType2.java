/*
 * Read-only JAXB binding of an HL7 person name: prefixes and given names repeat and are returned
 * as lists, created empty on first read so those getters never return null, while the family name
 * stays null when absent.
 */
package pds.interactions.getPatientDetailsResponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PN.NHS.PersonNameType2", propOrder = {"prefix", "given", "family"})
public class PNNHSPersonNameType2 {

	protected List<String> prefix;
	protected List<String> given;
	protected String family;

	public List<String> getPrefix() {
		if (prefix == null) {
			prefix = new ArrayList<>();
		}
		return prefix;
	}

	public List<String> getGiven() {
		if (given == null) {
			given = new ArrayList<>();
		}
		return given;
	}

	public String getFamily() {
		return family;
	}
}
