/*
 * Builds the queryByParameter of a PDQ query, either new with fixed status, modality and priority
 * codes or by wrapping an existing one. Both constructors guarantee a parameter list, which each
 * add method extends by one parameter carrying a semantics text. Null arguments, and an address
 * without content, are ignored rather than added. Name parts are grouped through name(sameName),
 * so the order of calls decides which parts form one name. getQueryByParameter returns the same
 * object that is changed in place, so later calls also show up in a query already fetched.
 */
package com.lanbelor.hl7v3.datatype.creators;

import java.util.List;

import com.lanbelor.hl7v3.util.JaxbTree;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.EnFamily;
import com.lanbelor.hl7v3.ws.common.EnGiven;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.INT;
import com.lanbelor.hl7v3.ws.common.IVLTS;
import com.lanbelor.hl7v3.ws.common.ObjectFactory;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectAdministrativeGender;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectBirthTime;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectId;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectName;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02MatchAlgorithm;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02MatchCriterionList;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02OtherIDsScopingOrganization;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02ParameterList;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02PatientAddress;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;

/**
 * Builds or completes the query of a PDQ query (PRPA_MT201306UV02 queryByParameter).
 */
public class FindCandidatesQueryByParameterCreator {

	/**
	 * Shared factory for the JAXBElement wrappers of name parts, the match criterion list and the
	 * match algorithm.
	 */
	private static final ObjectFactory FACTORY = new ObjectFactory();

	/**
	 * The query changed in place by every method; getQueryByParameter returns this very object.
	 */
	private final PRPAMT201306UV02QueryByParameter queryByParameter;

	/**
	 * Starts a new query (status new, immediate response, real-time modality).
	 */
	public FindCandidatesQueryByParameterCreator() {
		// The delegated constructor creates the parameter list first, then the three codes are
		// set.
		this(JaxbTree.create(PRPAMT201306UV02QueryByParameter.class));
		queryByParameter.setStatusCode(CodeCreator.createCode("new", CS.class));
		queryByParameter.setResponseModalityCode(CodeCreator.createCode("R", CS.class));
		queryByParameter.setResponsePriorityCode(CodeCreator.createCode("I", CS.class));
	}

	/**
	 * Works on the given query.
	 */
	public FindCandidatesQueryByParameterCreator(PRPAMT201306UV02QueryByParameter queryByParameter) {
		this.queryByParameter = queryByParameter;
		// Ensures params() is never null for the add methods, even for a wrapped query without a
		// list.
		if (queryByParameter.getParameterList() == null)
			queryByParameter.setParameterList(JaxbTree.create(PRPAMT201306UV02ParameterList.class));
	}

	public void setQueryId(II queryId) {
		queryByParameter.setQueryId(queryId);
	}

	/**
	 * Sets the number of matches to return at once.
	 */
	public void setInitialQuantity(Integer quantity) {
		// A null quantity leaves any existing value unchanged; 10 is stored as the INT value "10".
		if (quantity != null) {
			INT value = new INT();
			value.setValue(quantity.toString());
			queryByParameter.setInitialQuantity(value);
		}
	}

	/**
	 * Sets the match algorithm; null removes it.
	 */
	public void setMatchAlgorithm(String algorithm) {
		// The criterion list may be missing; removing the algorithm does not create it.
		PRPAMT201306UV02MatchCriterionList criteria = queryByParameter.getMatchCriterionList() == null ? null
				: queryByParameter.getMatchCriterionList().getValue();
		if (algorithm == null) {
			if (criteria != null)
				criteria.setMatchAlgorithm(null);
			return;
		}
		// The criterion list is created only when an algorithm is set. Later calls reuse it and
		// replace the algorithm in it.
		if (criteria == null) {
			criteria = JaxbTree.create(PRPAMT201306UV02MatchCriterionList.class);
			queryByParameter.setMatchCriterionList(FACTORY.createPRPAMT201306UV02QueryByParameterMatchCriterionList(criteria));
		}
		PRPAMT201306UV02MatchAlgorithm matchAlgorithm = JaxbTree.create(PRPAMT201306UV02MatchAlgorithm.class);
		matchAlgorithm.setValue(GetIdentifiersQueryByParameterCreator.text(algorithm));
		matchAlgorithm.setSemanticsText(GetIdentifiersQueryByParameterCreator.text("MatchAlgorithm"));
		criteria.setMatchAlgorithm(FACTORY.createPRPAMT201306UV02MatchCriterionListMatchAlgorithm(matchAlgorithm));
	}

	/**
	 * Each call adds a separate LivingSubjectId parameter holding one id, so two calls give two
	 * parameters.
	 */
	public void addLivingSubjectId(II id) {
		if (id != null) {
			PRPAMT201306UV02LivingSubjectId parameter = JaxbTree.create(PRPAMT201306UV02LivingSubjectId.class);
			parameter.getValue().add(id);
			parameter.setSemanticsText(GetIdentifiersQueryByParameterCreator.text("LivingSubject.id"));
			params().getLivingSubjectId().add(parameter);
		}
	}

	/**
	 * Adds a given name part.
	 * @param sameName true to add it to the last name of the query, false to start a new name
	 */
	public void addLivingSubjectNameGiven(String given, boolean sameName) {
		if (given != null) {
			EnGiven part = new EnGiven();
			part.setValue(given);
			// For example, addLivingSubjectNameGiven("A", false) followed by
			// addLivingSubjectNameFamily("B", true) gives one name with given A and family B. A
			// later call with false starts a second LivingSubjectName.
			name(sameName).getContent().add(FACTORY.createENGiven(part));
		}
	}

	/**
	 * Adds a family name part.
	 * @param sameName true to add it to the last name of the query, false to start a new name
	 */
	public void addLivingSubjectNameFamily(String family, boolean sameName) {
		if (family != null) {
			EnFamily part = new EnFamily();
			part.setValue(family);
			name(sameName).getContent().add(FACTORY.createENFamily(part));
		}
	}

	public void addLivingSubjectBirthTime(String birthTime) {
		if (birthTime != null) {
			PRPAMT201306UV02LivingSubjectBirthTime parameter = JaxbTree.create(PRPAMT201306UV02LivingSubjectBirthTime.class);
			IVLTS value = new IVLTS();
			// The string is stored unchanged as the single value, without low or high bounds.
			value.setValue(birthTime);
			parameter.getValue().add(value);
			parameter.setSemanticsText(GetIdentifiersQueryByParameterCreator.text("LivingSubject.birthTime"));
			params().getLivingSubjectBirthTime().add(parameter);
		}
	}

	public void addLivingSubjectAdministrativeGender(String gender) {
		if (gender != null) {
			PRPAMT201306UV02LivingSubjectAdministrativeGender parameter = JaxbTree.create(PRPAMT201306UV02LivingSubjectAdministrativeGender.class);
			parameter.getValue().add(CodeCreator.createCode(gender, "2.16.840.1.113883.5.1", CE.class));
			parameter.setSemanticsText(GetIdentifiersQueryByParameterCreator.text("LivingSubject.administrativeGender"));
			params().getLivingSubjectAdministrativeGender().add(parameter);
		}
	}

	public void addPatientAddress(AD address) {
		// An address without content is skipped, so no empty Patient.addr parameter is added.
		if (address != null && !address.getContent().isEmpty()) {
			PRPAMT201306UV02PatientAddress parameter = JaxbTree.create(PRPAMT201306UV02PatientAddress.class);
			parameter.getValue().add(address);
			parameter.setSemanticsText(GetIdentifiersQueryByParameterCreator.text("Patient.addr"));
			params().getPatientAddress().add(parameter);
		}
	}

	/**
	 * Adds a domain whose ids the answer is to hold.
	 */
	public void addOtherIDsScopingOrganization(II id) {
		if (id != null) {
			PRPAMT201306UV02OtherIDsScopingOrganization parameter = JaxbTree.create(PRPAMT201306UV02OtherIDsScopingOrganization.class);
			parameter.getValue().add(id);
			parameter.setSemanticsText(GetIdentifiersQueryByParameterCreator.text("OtherIDs.scopingOrganization.id"));
			params().getOtherIDsScopingOrganization().add(parameter);
		}
	}

	public PRPAMT201306UV02QueryByParameter getQueryByParameter() {
		return queryByParameter;
	}

	private PRPAMT201306UV02ParameterList params() {
		return queryByParameter.getParameterList();
	}

	private EN name(boolean sameName) {
		List<PRPAMT201306UV02LivingSubjectName> names = params().getLivingSubjectName();
		// A new LivingSubjectName with one empty EN is started when sameName is false, when there
		// is no name yet (so the first call with true still starts one) or when the last name
		// parameter has no value.
		if (!sameName || names.isEmpty() || names.get(names.size() - 1).getValue().isEmpty()) {
			PRPAMT201306UV02LivingSubjectName parameter = JaxbTree.create(PRPAMT201306UV02LivingSubjectName.class);
			parameter.getValue().add(new EN());
			parameter.setSemanticsText(GetIdentifiersQueryByParameterCreator.text("LivingSubject.name"));
			names.add(parameter);
		}
		List<EN> value = names.get(names.size() - 1).getValue();
		// The part goes into the last EN of the last name parameter, which is the one just created
		// or the one continued.
		return value.get(value.size() - 1);
	}
}
