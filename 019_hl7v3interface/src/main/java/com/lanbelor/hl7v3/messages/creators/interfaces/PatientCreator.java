package com.lanbelor.hl7v3.messages.creators.interfaces;

import java.util.List;

import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.CD;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.ON;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.TEL;

/**
 * Builds an HL7 v3 patient with its person. Parts that the patient model of a message has no place
 * for are left out.
 * @param <T> the patient built
 */
public interface PatientCreator<T> {

	void addPatientId(II id);

	void addPatientId(String extension, String root, String assigningAuthorityName);

	void addPersonName(PN name);

	void addPersonName(String family, String given, String prefix, String suffix);

	void setPersonBirthTime(String birthTime);

	void setPersonAdministrativeGender(String gender);

	void addPersonAddress(AD address);

	void addPersonTelecom(TEL telecom);

	void setPersonMaritalStatus(String maritalStatus);

	void setPersonMultipleBirthInd(boolean multipleBirth);

	void setPersonMultipleBirthOrder(Integer order);

	/**
	 * @param data the base64 encoded data (e.g. a photo)
	 */
	void setPersonDescription(String data, String mediaType);

	/**
	 * Adds an identifier of the person in another domain, with that domain's organization.
	 */
	void addPersonOtherIDs(II id, II scopingOrganizationId, ON scopingOrganizationName, CE scopingOrganizationCode);

	void addProviderOrganization(II id, String name, CE code);

	/**
	 * Adds the degree (0-100) to which a query result matches the query.
	 */
	void addMatchConfidence(int confidence);

	void addGuarantor(List<II> ids, AD address, TEL telecom, String effectiveTimeLow, String effectiveTimeHigh,
			List<II> personIds, List<PN> personNames, List<CS> languages, CS relationshipCode);

	/**
	 * Adds a contact party: positions 6 to 12 describe a contact organization and its contact person,
	 * positions 13 to 19 a contact person.
	 */
	void addContactParty(String effectiveTimeLow, String effectiveTimeHigh, CE code, List<AD> addresses, List<TEL> telecoms,
			List<ON> organizationNames, List<II> organizationIds, CE contactPositionCode, List<II> contactPersonIds,
			List<AD> contactPersonAddresses, List<TEL> contactPersonTelecoms, List<PN> contactPersonNames,
			List<II> personIds, List<PN> personNames, CE personGender, String personBirthTime, List<AD> personAddresses,
			List<TEL> personTelecoms, CE personLanguage);

	/**
	 * Adds an insurance coverage.
	 */
	void addCoveredParty(Integer setId, List<II> planIds, CD planType, CD policyNumber, List<II> payorIds,
			List<ON> payorNames, List<AD> payorAddresses, List<TEL> payorContactTelecoms, List<EN> payorContactNames,
			List<II> groupNumber, String groupName, String effectiveTimeLow, String effectiveTimeHigh,
			List<PN> insuredNames, List<AD> insuredAddresses, String insuredBirthTime, CD relationshipToPatient,
			List<II> employerIds, List<ON> employerNames);

	T getPatient();
}
