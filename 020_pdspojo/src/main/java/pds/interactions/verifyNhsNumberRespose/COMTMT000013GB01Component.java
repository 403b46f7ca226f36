/*
 * One link in the chain from the verify response root down to the patient identifier;
 * getValidIdentifier returns null when that element is absent.
 */
package pds.interactions.verifyNhsNumberRespose;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMT_MT000013GB01.Component")
public class COMTMT000013GB01Component {

	protected COMTMT000013GB01ValidIdentifier validIdentifier;

	public COMTMT000013GB01ValidIdentifier getValidIdentifier() {
		return validIdentifier;
	}
}
