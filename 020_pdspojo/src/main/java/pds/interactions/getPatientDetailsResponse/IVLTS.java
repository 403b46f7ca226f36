package pds.interactions.getPatientDetailsResponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Interval of timestamps (HL7 IVL_TS) with its low and high bounds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IVL_TS", propOrder = {"low", "high"})
public class IVLTS {

	protected TSNHSTimestampType1 low;
	protected TSNHSTimestampType1 high;

	public TSNHSTimestampType1 getLow() {
		return low;
	}

	public TSNHSTimestampType1 getHigh() {
		return high;
	}
}
