/*
 * Binds an organization's single identifier and its ON name, written id first. Either is null when
 * missing.
 */
package pds.interactions.getPatientDetailsResponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMT_MT000016GB01.Organization", propOrder = {"id", "name"})
public class COMTMT000016GB01Organization {

	protected IINHSIdentifierType3 id;
	protected ON name;

	public IINHSIdentifierType3 getId() {
		return id;
	}

	public ON getName() {
		return name;
	}
}
