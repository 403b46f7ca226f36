package com.lanbelor.hl7v3.datatype.creators;

import com.lanbelor.hl7v3.util.JaxbTree;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAMT201307UV02DataSource;
import com.lanbelor.hl7v3.ws.common.PRPAMT201307UV02ParameterList;
import com.lanbelor.hl7v3.ws.common.PRPAMT201307UV02PatientIdentifier;
import com.lanbelor.hl7v3.ws.common.PRPAMT201307UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.ST;

/**
 * Builds the query of a PIX query (PRPA_MT201307UV02 queryByParameter). The query is live: it may be
 * attached to a message before it is filled.
 */
public class GetIdentifiersQueryByParameterCreator {

	private final PRPAMT201307UV02QueryByParameter queryByParameter;

	public GetIdentifiersQueryByParameterCreator() {
		queryByParameter = JaxbTree.create(PRPAMT201307UV02QueryByParameter.class);
		queryByParameter.setStatusCode(CodeCreator.createCode("new", CS.class));
		queryByParameter.setResponsePriorityCode(CodeCreator.createCode("I", CS.class));
		queryByParameter.setParameterList(JaxbTree.create(PRPAMT201307UV02ParameterList.class));
	}

	public void setQueryId(II queryId) {
		queryByParameter.setQueryId(queryId);
	}

	/**
	 * Sets the response priority (I immediate, D deferred).
	 */
	public void setResponsePriorityCode(String code) {
		if (code != null)
			queryByParameter.setResponsePriorityCode(CodeCreator.createCode(code, CS.class));
	}

	/**
	 * Adds the identifier of the patient whose other identifiers are asked for.
	 */
	public void addPatientIdentifier(II id) {
		if (id != null) {
			PRPAMT201307UV02PatientIdentifier parameter = JaxbTree.create(PRPAMT201307UV02PatientIdentifier.class);
			parameter.getValue().add(id);
			parameter.setSemanticsText(text("Patient.Id"));
			queryByParameter.getParameterList().getPatientIdentifier().add(parameter);
		}
	}

	/**
	 * Adds a domain whose identifiers are asked for.
	 */
	public void addDataSource(II domain) {
		if (domain != null) {
			PRPAMT201307UV02DataSource parameter = JaxbTree.create(PRPAMT201307UV02DataSource.class);
			parameter.getValue().add(domain);
			parameter.setSemanticsText(text("DataSource.id"));
			queryByParameter.getParameterList().getDataSource().add(parameter);
		}
	}

	public PRPAMT201307UV02QueryByParameter getQueryByParameter() {
		return queryByParameter;
	}

	static ST text(String value) {
		ST ret = new ST();
		ret.setValue(value);
		return ret;
	}
}
