package com.lanbelor.hl7v3.util;

/**
 * XPaths of message parts, named in error reports as the location of a fault.
 */
public enum XPathConsts {
	PDQ_QUERY_PARAM_LIST("/PRPA_IN201305UV02/controlActProcess/queryByParameter/parameterList");

	private final String xPath;

	XPathConsts(String xPath) {
		this.xPath = xPath;
	}

	public String xPath() {
		return xPath;
	}
}
