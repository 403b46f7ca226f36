/*
 * Binds an identifier as two XML attributes: root names the identifier scheme and extension
 * carries the value within it, each null when its attribute is missing.
 */
package pds.interactions.verifyNhsNumberRespose;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "II.NHS.IdentifierType1")
public class IINHSIdentifierType1 {

	@XmlAttribute(name = "root")
	protected String root;
	@XmlAttribute(name = "extension")
	protected String extension;

	public String getRoot() {
		return root;
	}

	public String getExtension() {
		return extension;
	}
}
