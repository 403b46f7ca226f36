/*
 * Holds the patient identifiers of a getNHSNumber response. getId creates the list on first call,
 * so it never returns null, and edits to the list change this object.
 */
package pds.interactions.getNHSNumberResponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMT_MT000014GB01.Patient")
public class COMTMT000014GB01Patient {

	protected List<IINHSIdentifierType1> id;

	public List<IINHSIdentifierType1> getId() {
		if (id == null) {
			id = new ArrayList<>();
		}
		return id;
	}
}
