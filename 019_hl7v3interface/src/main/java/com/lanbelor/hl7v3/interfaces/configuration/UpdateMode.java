package com.lanbelor.hl7v3.interfaces.configuration;

/**
 * HL7 v3 update modes (code system HL7UpdateMode); the name is sent as a reason code.
 */
public enum UpdateMode {
	/** Add */
	A,
	/** Add or update */
	AU,
	/** Remove */
	D,
	/** Ignore */
	I,
	/** Verify */
	K,
	/** No change */
	N,
	/** Replace */
	R,
	/** Reference */
	REF,
	/** Unknown */
	U
}
