/*
 * Stand-in for the maker's HL7 v3 client support ("susi"): instance identifiers in HL7 v2 form. It
 * lives in the client library's module because stubs cannot see the HL7 v3 model.
 */
package com.lanbelor.susi.hl7.client;

import com.lanbelor.hl7v3.datatype.transformer.IITransformer;
import com.lanbelor.hl7v3.ws.common.II;

public class Hl7IIUtil {

	/** extension^^^&amp;root&amp;ISO */
	public String toCX(II ii) {
		return IITransformer.toCXFormat(ii, null);
	}
}
