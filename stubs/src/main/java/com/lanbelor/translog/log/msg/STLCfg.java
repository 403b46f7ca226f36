/*
 * Stand-in for the maker's transaction log library (outside code): the settings of a log, from
 * system properties.
 */
package com.lanbelor.translog.log.msg;

public class STLCfg {

	/** HL7 v2 contents are stored as XML instead of pipe encoded (com.lanbelor.translog.hl7v2XmlParser=true). */
	public boolean isHl7v2XmlParser() {
		return Boolean.getBoolean("com.lanbelor.translog.hl7v2XmlParser");
	}
}
