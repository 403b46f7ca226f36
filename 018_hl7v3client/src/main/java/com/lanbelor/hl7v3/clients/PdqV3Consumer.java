/*
 * Collects search criteria through its setters; findCandidatesQueryParse then builds the
 * PRPA_IN201305UV02 query and findCandidatesQuerySend posts it under ACTION. Ids pile up across
 * calls, while name, birth time and gender each keep their last value. Nothing is reset after
 * building, so another query from the same instance carries the same criteria.
 */
package com.lanbelor.hl7v3.clients;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.messages.creators.FindCandidatesCreator;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;

/**
 * PDQ consumer (ITI-47): builds a find candidates query from the ids and demographics given and sends
 * it to the PDQ supplier.
 */
public class PdqV3Consumer extends V3Client<PRPAIN201305UV02, PRPAIN201306UV02> {
	public static final String ACTION = "urn:hl7-org:v3:PRPA_IN201305UV02";

	private final List<II> ids = new ArrayList<>();
	private String given, family, birthTime, gender;

	public void addId(II id) {
		ids.add(id);
	}

	public void addNameGiven(String given) {
		this.given = given;
	}

	public void addNameFamily(String family) {
		this.family = family;
	}

	public void setBirthTime(String birthTime) {
		this.birthTime = birthTime;
	}

	public void setAdministrativeGender(String gender) {
		this.gender = gender;
	}

	public PRPAIN201305UV02 findCandidatesQueryParse() {
		FindCandidatesCreator creator = new FindCandidatesCreator();
		address(creator);
		// Each query built gets a fresh random UUID as query id root, with no extension.
		creator.getQueryByParameterCreator().setQueryId(IdentifierCreator.createIdentifier(UUID.randomUUID().toString(), null));
		ids.forEach(creator::addLivingSubjectId);
		creator.addLivingSubjectNameGiven(given, true);
		creator.addLivingSubjectNameFamily(family, true);
		creator.addLivingSubjectBirthTime(birthTime);
		creator.addLivingSubjectAdministrativeGender(gender);
		return creator.getMessage();
	}

	/**
	 * Throws if no endpoint is set, on no answer, or on a SOAP fault.
	 */
	public PRPAIN201306UV02 findCandidatesQuerySend(PRPAIN201305UV02 query) throws Exception {
		return send(query, ACTION, PRPAIN201306UV02.class);
	}
}
