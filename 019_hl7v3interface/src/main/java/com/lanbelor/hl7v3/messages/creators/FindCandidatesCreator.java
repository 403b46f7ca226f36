/*
 * Every query criterion goes to a FindCandidatesQueryByParameterCreator whose query element is
 * attached to the control act once, in the constructor. The add methods here only forward to that
 * creator, which is also reachable through getQueryByParameterCreator.
 */
package com.lanbelor.hl7v3.messages.creators;

import com.lanbelor.hl7v3.datatype.creators.FindCandidatesQueryByParameterCreator;
import com.lanbelor.hl7v3.util.JaxbTree;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;

/**
 * Builds a PDQ query (PRPA_IN201305UV02).
 */
public class FindCandidatesCreator extends AbstractMessageCreator<PRPAIN201305UV02> {

	private final FindCandidatesQueryByParameterCreator queryCreator = new FindCandidatesQueryByParameterCreator();

	public FindCandidatesCreator() {
		super(PRPAIN201305UV02.class, "PRPA_IN201305UV02", "AL");
		// Creates the control act for trigger event PRPA_TE201305UV02 and sets the query element
		// on it in the same step.
		JaxbTree.set(createControlActProcess("PRPA_TE201305UV02"), "queryByParameter", queryCreator.getQueryByParameter());
	}

	/**
	 * @return the creator of the (attached) query
	 */
	public FindCandidatesQueryByParameterCreator getQueryByParameterCreator() {
		return queryCreator;
	}

	public void addLivingSubjectId(II id) {
		queryCreator.addLivingSubjectId(id);
	}

	/**
	 * The sameName flag is passed on unchanged, as are the id, birth time and gender values of the
	 * other add methods.
	 */
	public void addLivingSubjectNameGiven(String given, boolean sameName) {
		queryCreator.addLivingSubjectNameGiven(given, sameName);
	}

	public void addLivingSubjectNameFamily(String family, boolean sameName) {
		queryCreator.addLivingSubjectNameFamily(family, sameName);
	}

	public void addLivingSubjectBirthTime(String birthTime) {
		queryCreator.addLivingSubjectBirthTime(birthTime);
	}

	public void addLivingSubjectAdministrativeGender(String gender) {
		queryCreator.addLivingSubjectAdministrativeGender(gender);
	}
}
