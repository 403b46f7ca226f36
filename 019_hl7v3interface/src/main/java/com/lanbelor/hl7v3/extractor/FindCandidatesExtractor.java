package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02ParameterList;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02PatientTelecom;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.TEL;
import com.lanbelor.hl7v3.ws.holders.EntityNameHolder;

/**
 * Reads the query of a PRPA_IN201305UV02 find candidates query: controlActProcess/queryByParameter and the
 * first value of its living subject and telecom parameters. The ids returned are the message's own objects.
 */
public class FindCandidatesExtractor {

	/**
	 * @return the query by parameter, or null when the message has none
	 */
	public static PRPAMT201306UV02QueryByParameter extractQueryByParameter(PRPAIN201305UV02 msg) {
		if(msg == null || msg.getControlActProcess() == null || msg.getControlActProcess().getQueryByParameter() == null)
			return null;
		return msg.getControlActProcess().getQueryByParameter().getValue();
	}

	/**
	 * @return the value of the first livingSubjectBirthTime, or null
	 */
	public static String extractBirthTime(PRPAIN201305UV02 msg) {
		PRPAMT201306UV02ParameterList p = parameterList(msg);
		return p == null ? null : p.getLivingSubjectBirthTime().stream().flatMap(x -> x.getValue().stream())
				.map(x -> x.getValue()).filter(x -> x != null).findFirst().orElse(null);
	}

	/**
	 * @return the code of the first livingSubjectAdministrativeGender, or null
	 */
	public static String extractAdministrativeGender(PRPAIN201305UV02 msg) {
		PRPAMT201306UV02ParameterList p = parameterList(msg);
		return p == null ? null : p.getLivingSubjectAdministrativeGender().stream().flatMap(x -> x.getValue().stream())
				.map(x -> x.getCode()).filter(x -> x != null).findFirst().orElse(null);
	}

	/**
	 * @return the parts of the first livingSubjectName, or null when the query has none
	 */
	public static EntityNameHolder extractName(PRPAIN201305UV02 msg) {
		PRPAMT201306UV02ParameterList p = parameterList(msg);
		return p == null ? null : p.getLivingSubjectName().stream().flatMap(x -> x.getValue().stream()).findFirst()
				.map(EntityNameHolder::new).orElse(null);
	}

	public static II extractSenderID(PRPAIN201305UV02 msg) {
		return MessageExtractor.extractSenderID(msg);
	}

	public static II extractSenderOrganizationID(PRPAIN201305UV02 msg) {
		return MessageExtractor.extractSenderOrganizationID(msg);
	}

	public static II extractReceiverID(PRPAIN201305UV02 msg) {
		return MessageExtractor.extractReceiverID(msg);
	}

	public static II extractReceiverOrganizationID(PRPAIN201305UV02 msg) {
		return MessageExtractor.extractReceiverOrganizationID(msg);
	}

	/**
	 * @return the first value of the first patientTelecom parameter, or null when the query has none
	 */
	public static TEL extractTelecom(PRPAIN201305UV02 msg) {
		PRPAMT201306UV02ParameterList p = parameterList(msg);
		if(p == null)
			return null;
		for(PRPAMT201306UV02PatientTelecom telecom : p.getPatientTelecom()) {
			if(telecom != null && !telecom.getValue().isEmpty())
				return telecom.getValue().get(0);
		}
		return null;
	}

	private static PRPAMT201306UV02ParameterList parameterList(PRPAIN201305UV02 msg) {
		PRPAMT201306UV02QueryByParameter q = extractQueryByParameter(msg);
		return q == null ? null : q.getParameterList();
	}
}
