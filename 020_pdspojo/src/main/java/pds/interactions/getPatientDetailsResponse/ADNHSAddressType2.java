/*
 * Binds an address with a use attribute, a postal code and repeated street address lines.
 * propOrder writes postalCode before the street lines. The street-line list is created on first
 * read, so its getter never returns null.
 */
package pds.interactions.getPatientDetailsResponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AD.NHS.AddressType2", propOrder = {"postalCode", "streetAddressLine"})
public class ADNHSAddressType2 {

	@XmlAttribute(name = "use")
	protected String use;
	protected String postalCode;
	protected List<String> streetAddressLine;

	public String getUse() {
		return use;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public List<String> getStreetAddressLine() {
		if (streetAddressLine == null) {
			streetAddressLine = new ArrayList<>();
		}
		return streetAddressLine;
	}
}
