package com.lanbelor.hl7v3.interfaces.configuration.mapping;

/**
 * The HL7 v3 address part that carries the v2 street (XAD-1).
 */
public enum StreetTag {
	STREETNAME,
	STREETADDRESSLINE
}
