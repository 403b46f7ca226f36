/*
 * Stand-in for the maker's service framework ("susi"): an HL7 v3 instance identifier from the
 * configuration (element IIResource, attributes root and extension).
 */
package com.lanbelor.susi.hl7.client;

import com.lanbelor.susi.core.resource.SusiResourceImpl;

public class IIResource extends SusiResourceImpl {
	private static final long serialVersionUID = 1L;

	public String getRoot() {
		return getAttrVal("root");
	}

	public String getExtension() {
		return getAttrVal("extension");
	}
}
