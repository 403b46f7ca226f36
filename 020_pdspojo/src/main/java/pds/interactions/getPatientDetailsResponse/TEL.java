package pds.interactions.getPatientDetailsResponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Telecom address (HL7 TEL): a URI value such as tel: or mailto:, its use codes and useable period.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TEL", propOrder = {"useablePeriod"})
public class TEL {

	@XmlAttribute(name = "value")
	protected String value;
	@XmlAttribute(name = "use")
	protected String use;
	protected IVLTS useablePeriod;

	public String getValue() {
		return value;
	}

	public String getUse() {
		return use;
	}

	public IVLTS getUseablePeriod() {
		return useablePeriod;
	}
}
