package com.lanbelor.hl7v3.datatype.transformer;

import com.lanbelor.hl7v3.ws.common.II;

/**
 * Turns HL7 v3 instance identifiers into HL7 v2 CX values.
 */
public class IITransformer {

	/**
	 * @return extension^^^&amp;root&amp;ISO, followed by ^idTypeCode when one is given
	 */
	public static String toCXFormat(II ii, String idTypeCode) {
		return ii.getExtension() + "^^^&" + ii.getRoot() + "&ISO" + (idTypeCode != null ? "^" + idTypeCode : "");
	}
}
