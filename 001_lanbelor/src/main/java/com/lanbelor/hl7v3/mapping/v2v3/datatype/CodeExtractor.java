package com.lanbelor.hl7v3.mapping.v2v3.datatype;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.CD;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads HL7 v2 coded values (IS, ID, CE, CWE) as HL7 v3 codes: component 1 is the code, 2 the
 * display name and 3 the coding system.
 */
public class CodeExtractor {

	/**
	 * @return the code of one repetition of the field, or null if it has none
	 */
	public static <T extends CD> T extractCode(Segment seg, int field, int rep, Class<T> type) throws HL7Exception {
		T ret = CodeCreator.createCode(Terser.get(seg, field, rep, 1, 1), Terser.get(seg, field, rep, 3, 1), type);
		if (ret != null)
			ret.setDisplayName(Terser.get(seg, field, rep, 2, 1));
		return ret;
	}

	/**
	 * @return the codes of every repetition of the field
	 */
	public static <T extends CD> List<T> extractCodes(Segment seg, int field, Class<T> type) throws HL7Exception {
		List<T> ret = new ArrayList<>();
		for (int rep = 0; rep < seg.getField(field).length; rep++)
			CommandUtils.addIfNotNull(ret, extractCode(seg, field, rep, type));
		return ret;
	}
}
