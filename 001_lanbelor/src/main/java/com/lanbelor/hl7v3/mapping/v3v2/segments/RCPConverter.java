/*
 * Copies response control parameters from the queryByParameter of a PRPAIN201305UV02 or
 * PRPAIN201309UV02 query into a v2 RCP segment through HAPI's Terser. Both overloads return
 * quietly when the control act process, its queryByParameter wrapper or the wrapped value is
 * absent. Each field is written only when its v3 source is non-null, so missing v3 parts leave RCP
 * fields empty rather than failing.
 */
package com.lanbelor.hl7v3.mapping.v3v2.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.PRPAMT201307UV02QueryByParameter;

/**
 * Fills the RCP segment (response control parameters) from the queryByParameter of a query.
 */
public class RCPConverter {

	/**
	 * RCP-1 response priority code, RCP-2 initial quantity and its code, RCP-3 response modality code.
	 */
	public static void convertRCP(Segment rcp, PRPAIN201305UV02 msg) throws HL7Exception {
		if(msg.getControlActProcess() == null || msg.getControlActProcess().getQueryByParameter() == null)
			return;
		// The wrapper can exist with an empty value, hence the separate null check on the
		// unwrapped query.
		PRPAMT201306UV02QueryByParameter query = msg.getControlActProcess().getQueryByParameter().getValue();
		if(query == null)
			return;
		setCode(rcp, 1, query.getResponsePriorityCode());
		// Initial quantity and its code share RCP-2 as components 1 and 2, each written only if
		// present; a value of 5 ends up in RCP-2-1.
		if(query.getInitialQuantity() != null)
			Terser.set(rcp, 2, 0, 1, 1, query.getInitialQuantity().getValue());
		if(query.getInitialQuantityCode() != null)
			Terser.set(rcp, 2, 0, 2, 1, query.getInitialQuantityCode().getCode());
		setCode(rcp, 3, query.getResponseModalityCode());
	}

	/**
	 * RCP-1 response priority code.
	 */
	public static void convertRCP(Segment rcp, PRPAIN201309UV02 msg) throws HL7Exception {
		if(msg.getControlActProcess() == null || msg.getControlActProcess().getQueryByParameter() == null)
			return;
		PRPAMT201307UV02QueryByParameter query = msg.getControlActProcess().getQueryByParameter().getValue();
		if(query != null)
			setCode(rcp, 1, query.getResponsePriorityCode());
	}

	/**
	 * Writes the CS code into component 1, subcomponent 1 of the first repetition of the given
	 * field; a null CS leaves the field untouched.
	 */
	private static void setCode(Segment rcp, int field, CS code) throws HL7Exception {
		if(code != null)
			Terser.set(rcp, field, 0, 1, 1, code.getCode());
	}
}
