/*
 * Links the response subject to its patient; getPatient returns null when no patient element was
 * read.
 */
package pds.interactions.getNHSNumberResponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMT_MT000014GB01.Subject")
public class COMTMT000014GB01Subject {

	protected COMTMT000014GB01Patient patient;

	public COMTMT000014GB01Patient getPatient() {
		return patient;
	}
}
