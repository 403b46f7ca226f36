/*
 * Innermost link of the verify chain, holding the patient's identifier; getId returns null when no
 * id element was read.
 */
package pds.interactions.verifyNhsNumberRespose;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMT_MT000013GB01.Patient")
public class COMTMT000013GB01Patient {

	protected IINHSIdentifierType1 id;

	public IINHSIdentifierType1 getId() {
		return id;
	}
}
