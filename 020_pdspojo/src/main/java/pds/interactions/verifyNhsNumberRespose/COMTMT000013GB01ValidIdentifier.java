/*
 * Holds the subject under a valid identifier; a response without a subject element leaves
 * getSubject returning null, which ends the chain there.
 */
package pds.interactions.verifyNhsNumberRespose;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMT_MT000013GB01.ValidIdentifier")
public class COMTMT000013GB01ValidIdentifier {

	protected COMTMT000013GB01Subject subject;

	public COMTMT000013GB01Subject getSubject() {
		return subject;
	}
}
