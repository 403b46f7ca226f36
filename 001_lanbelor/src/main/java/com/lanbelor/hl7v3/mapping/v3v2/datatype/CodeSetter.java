package com.lanbelor.hl7v3.mapping.v3v2.datatype;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.ws.common.CD;
import com.lanbelor.hl7v3.ws.common.IVLTS;
import com.lanbelor.hl7v3.ws.common.QTY;
import com.lanbelor.hl7v3.ws.common.TS;

import javax.xml.bind.JAXBElement;

/**
 * Writes HL7v3 codes and times into v2 fields.
 */
public class CodeSetter {

	/**
	 * Writes code, display name and code system into components 1, 2 and 3 of a CE/CWE field. A null code or a
	 * code without a code value writes nothing.
	 */
	public static void setCode(Segment seg, int field, int repetition, CD code) throws HL7Exception {
		if(code != null && code.getCode() != null) {
			Terser.set(seg, field, repetition, 1, 1, code.getCode());
			Terser.set(seg, field, repetition, 2, 1, code.getDisplayName());
			Terser.set(seg, field, repetition, 3, 1, code.getCodeSystem());
		}
	}

	/**
	 * @return the value of the time, or null
	 */
	public static String getTime(TS time) {
		return time == null ? null : time.getValue();
	}

	/**
	 * @return the low boundary of the interval, or its value when it has one (high: the high boundary), or null
	 */
	public static String getTime(IVLTS interval, boolean low) {
		if(interval == null)
			return null;
		if(low && interval.getValue() != null)
			return interval.getValue();
		for(JAXBElement<? extends QTY> boundary: interval.getRest()) {
			if(boundary.getName().getLocalPart().equals(low ? "low" : "high") && boundary.getValue() instanceof TS)
				return ((TS) boundary.getValue()).getValue();
		}
		return null;
	}
}
