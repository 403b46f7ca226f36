package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02PatientTelecom;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.TEL;

/**
 * Reads a PRPA_IN201305UV02 find candidates query (PDQ, XCPD). The ids returned are the message's own
 * objects, so setting their root edits the query.
 */
public class FindCandidatesExtractor {

	public static II extractReceiverID(PRPAIN201305UV02 msg) {
		return MessageExtractor.extractReceiverID(msg);
	}

	public static II extractReceiverOrganizationID(PRPAIN201305UV02 msg) {
		return MessageExtractor.extractReceiverOrganizationID(msg);
	}

	public static II extractSenderID(PRPAIN201305UV02 msg) {
		return MessageExtractor.extractSenderID(msg);
	}

	public static II extractSenderOrganizationID(PRPAIN201305UV02 msg) {
		return MessageExtractor.extractSenderOrganizationID(msg);
	}

	/**
	 * @return controlActProcess/queryByParameter, or null when missing
	 */
	public static PRPAMT201306UV02QueryByParameter extractQueryByParameter(PRPAIN201305UV02 msg) {
		if(msg == null || msg.getControlActProcess() == null || msg.getControlActProcess().getQueryByParameter() == null)
			return null;
		return msg.getControlActProcess().getQueryByParameter().getValue();
	}

	/**
	 * @return the first value of the first patientTelecom parameter, or null when the query has none
	 */
	public static TEL extractTelecom(PRPAIN201305UV02 msg) {
		PRPAMT201306UV02QueryByParameter qbp = extractQueryByParameter(msg);
		if(qbp == null || qbp.getParameterList() == null)
			return null;
		for(PRPAMT201306UV02PatientTelecom telecom : qbp.getParameterList().getPatientTelecom()) {
			if(telecom != null && !telecom.getValue().isEmpty())
				return telecom.getValue().get(0);
		}
		return null;
	}
}
