/*
 * Links the valid-identifier element to its patient; callers walking the chain must null-check
 * getPatient, since an absent element leaves it null.
 */
package pds.interactions.verifyNhsNumberRespose;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMT_MT000013GB01.Subject")
public class COMTMT000013GB01Subject {

	protected COMTMT000013GB01Patient patient;

	public COMTMT000013GB01Patient getPatient() {
		return patient;
	}
}
