/*
 * Reads single parameters from a PDQ queryByParameter. Each public method first returns null for a
 * null query or parameter list, then passes the matching parameter list to first, which returns
 * its head or null. The returned objects are the query's own elements, so changing them changes
 * the query.
 */
package com.lanbelor.hl7v3.extractor;

import java.util.List;

import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectAdministrativeGender;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectBirthPlaceName;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02PatientAddress;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;

/**
 * Reads the parameters of a PDQ queryByParameter (PRPA_MT201306UV02): each method returns the first
 * parameter of its kind, or null when the query has none.
 */
public class FindCandidatesQueryByParameterExtractor {

	public static PRPAMT201306UV02PatientAddress extractAddress(PRPAMT201306UV02QueryByParameter qbp) {
		return qbp == null || qbp.getParameterList() == null ? null : first(qbp.getParameterList().getPatientAddress());
	}

	public static PRPAMT201306UV02LivingSubjectAdministrativeGender extractAdministrativeGender(PRPAMT201306UV02QueryByParameter qbp) {
		return qbp == null || qbp.getParameterList() == null ? null : first(qbp.getParameterList().getLivingSubjectAdministrativeGender());
	}

	public static PRPAMT201306UV02LivingSubjectBirthPlaceName extractBirthPlace(PRPAMT201306UV02QueryByParameter qbp) {
		return qbp == null || qbp.getParameterList() == null ? null : first(qbp.getParameterList().getLivingSubjectBirthPlaceName());
	}

	/**
	 * An empty list gives null; only element 0 is read, so any later parameters of the same kind
	 * are ignored.
	 */
	private static <T> T first(List<T> list) {
		return list.isEmpty() ? null : list.get(0);
	}
}
