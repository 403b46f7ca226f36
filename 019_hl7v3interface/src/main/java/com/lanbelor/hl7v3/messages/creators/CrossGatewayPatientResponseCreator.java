package com.lanbelor.hl7v3.messages.creators;

import java.util.List;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.util.JaxbTree;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.INT;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02MatchCriterionList;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02ParameterList;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;

/**
 * Builds the response of a cross gateway patient discovery (XCPD, PRPA_IN201306UV02): the patients
 * of several communities, each under its home community id.
 */
public class CrossGatewayPatientResponseCreator extends FindCandidatesResponseCreator {

	/**
	 * Adds a patient with the home community it comes from (urn:oid: form or bare OID) as custodian
	 * of its registration. A patient without match observation gets a nil one (the schema wants one).
	 */
	public void addPatient(PRPAMT201310UV02Patient patient, String homeCommunityId) {
		if (patient.getSubjectOf1().isEmpty())
			patient.getSubjectOf1().add(null);
		addPatient(patient);
		List<?> subjects = (List<?>) JaxbTree.get(controlActProcess, "subject");
		Object custodian = JaxbTree.child(JaxbTree.child(subjects.get(subjects.size() - 1), "registrationEvent"), "custodian");
		JaxbTree.addValue(custodian, "typeCode", "CST");
		Object assignedEntity = JaxbTree.child(custodian, "assignedEntity");
		JaxbTree.set(assignedEntity, "classCode", "ASSIGNED");
		II id = IdentifierCreator.createIdentifier(homeCommunityId.replace("urn:oid:", ""), null);
		JaxbTree.addValue(assignedEntity, "id", id);
		Object organization = JaxbTree.child(assignedEntity, "representedOrganization");
		JaxbTree.set(organization, "classCode", "ORG");
		JaxbTree.addValue(organization, "id", id);
		JaxbTree.set(JaxbTree.add(organization, "contactParty"), "classCode", "CON");
	}

	public void setqueryByParameterParameterList(PRPAMT201306UV02ParameterList parameterList) {
		JaxbTree.set(JaxbTree.child(controlActProcess, "queryByParameter"), "parameterList", parameterList);
	}

	public void setqueryByParameterMatchCriterionList(PRPAMT201306UV02MatchCriterionList matchCriterionList) {
		JaxbTree.set(JaxbTree.child(controlActProcess, "queryByParameter"), "matchCriterionList", matchCriterionList);
	}

	/**
	 * Echoes the query id, with the status the schema wants of the query (new).
	 */
	public void setqueryByParameterQueryId(II queryId) {
		Object queryByParameter = JaxbTree.child(controlActProcess, "queryByParameter");
		JaxbTree.set(queryByParameter, "queryId", queryId);
		JaxbTree.set(queryByParameter, "statusCode", CodeCreator.createCode("new", CS.class));
	}

	/**
	 * @param complete true to set the result quantities of the query acknowledgement to the
	 *                 patients added (all of them returned at once)
	 */
	public PRPAIN201306UV02 getMessage(boolean complete) {
		Object queryAck = JaxbTree.get(controlActProcess, "queryAck");
		if (complete && queryAck != null) {
			String count = Integer.toString(((List<?>) JaxbTree.get(controlActProcess, "subject")).size());
			((INT) JaxbTree.child(queryAck, "resultTotalQuantity")).setValue(count);
			((INT) JaxbTree.child(queryAck, "resultCurrentQuantity")).setValue(count);
			((INT) JaxbTree.child(queryAck, "resultRemainingQuantity")).setValue("0");
		}
		return message;
	}

	@Override
	public PRPAIN201306UV02 getMessage() {
		return getMessage(true);
	}
}
