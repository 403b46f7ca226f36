/*
 * Stand-in for the maker's service framework ("susi"): conversions of HL7 v3 instance identifiers. It
 * lives in the client library's module because the framework stand-in (stubs) cannot see the HL7 v3 model.
 */
package com.lanbelor.susi.hl7.client;

import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.ws.common.II;

public class Hl7IIUtil {

	/** The II of a configured identifier (root and extension); null for null. */
	public II toII(IIResource resource) {
		return resource == null ? null : IdentifierCreator.createIdentifier(resource.getRoot(), resource.getExtension());
	}

	/** The HL7 v2 CX form extension^^^&amp;root&amp;ISO; null for null. */
	public String toCX(II ii) {
		return ii == null ? null : (ii.getExtension() == null ? "" : ii.getExtension()) + "^^^&" + ii.getRoot() + "&ISO";
	}
}
