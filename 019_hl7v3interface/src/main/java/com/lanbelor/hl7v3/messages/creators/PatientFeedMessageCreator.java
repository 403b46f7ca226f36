/*
 * Couples a feed message with a separate patient creator. The patient obtained from that creator
 * is handed to BasicFeedMessageCreator at construction, and every PatientCreator method then
 * forwards unchanged to the same creator. Patient data set through this object therefore lands in
 * the patient given to the superclass, as long as the creator's getPatient keeps returning that
 * object. Subclasses only choose the message class, interaction id, trigger event and patient
 * creator.
 */
package com.lanbelor.hl7v3.messages.creators;

import java.util.List;

import com.lanbelor.hl7v3.messages.creators.interfaces.PatientCreator;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.CD;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.ON;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.TEL;
import com.lanbelor.hl7v3.ws.interfaces.Message;

/**
 * A feed message creator that is also the creator of the message's patient.
 * @param <T> the message built
 * @param <P> its patient
 */
public abstract class PatientFeedMessageCreator<T extends Message, P> extends BasicFeedMessageCreator<T> implements PatientCreator<P> {

	/**
	 * The delegate for all patient methods. It is final, so the patient given to the superclass
	 * and the one edited later come from the same creator for the object's whole life.
	 */
	protected final PatientCreator<P> patientCreator;

	/**
	 * patientCreator.getPatient() runs inside the super(...) call, before this field is assigned.
	 * A null creator therefore fails there with a NullPointerException, and the superclass
	 * receives the patient before any patient data has been added to it.
	 */
	protected PatientFeedMessageCreator(Class<T> messageClass, String interactionId, String triggerEvent, PatientCreator<P> patientCreator) {
		super(messageClass, interactionId, triggerEvent, patientCreator.getPatient());
		this.patientCreator = patientCreator;
	}

	@Override
	public void addPatientId(II id) {
		patientCreator.addPatientId(id);
	}

	@Override
	public void addPatientId(String extension, String root, String assigningAuthorityName) {
		// Arguments keep this order; the delegate decides how extension, root and authority name
		// become an identifier.
		patientCreator.addPatientId(extension, root, assigningAuthorityName);
	}

	@Override
	public void addPersonName(PN name) {
		patientCreator.addPersonName(name);
	}

	@Override
	public void addPersonName(String family, String given, String prefix, String suffix) {
		patientCreator.addPersonName(family, given, prefix, suffix);
	}

	@Override
	public void setPersonBirthTime(String birthTime) {
		patientCreator.setPersonBirthTime(birthTime);
	}

	@Override
	public void setPersonAdministrativeGender(String gender) {
		patientCreator.setPersonAdministrativeGender(gender);
	}

	@Override
	public void addPersonAddress(AD address) {
		patientCreator.addPersonAddress(address);
	}

	@Override
	public void addPersonTelecom(TEL telecom) {
		patientCreator.addPersonTelecom(telecom);
	}

	@Override
	public void setPersonMaritalStatus(String maritalStatus) {
		patientCreator.setPersonMaritalStatus(maritalStatus);
	}

	/**
	 * Forwarded as a primitive, so once this is called the delegate always gets true or false,
	 * never an unset value.
	 */
	@Override
	public void setPersonMultipleBirthInd(boolean multipleBirth) {
		patientCreator.setPersonMultipleBirthInd(multipleBirth);
	}

	@Override
	public void setPersonMultipleBirthOrder(Integer order) {
		// A null order is passed on as is; the delegate decides whether to ignore it.
		patientCreator.setPersonMultipleBirthOrder(order);
	}

	@Override
	public void setPersonDescription(String data, String mediaType) {
		patientCreator.setPersonDescription(data, mediaType);
	}

	@Override
	public void addPersonOtherIDs(II id, II scopingOrganizationId, ON scopingOrganizationName, CE scopingOrganizationCode) {
		patientCreator.addPersonOtherIDs(id, scopingOrganizationId, scopingOrganizationName, scopingOrganizationCode);
	}

	@Override
	public void addProviderOrganization(II id, String name, CE code) {
		patientCreator.addProviderOrganization(id, name, code);
	}

	/**
	 * The confidence goes to the delegate without a range check.
	 */
	@Override
	public void addMatchConfidence(int confidence) {
		patientCreator.addMatchConfidence(confidence);
	}

	@Override
	public void addGuarantor(List<II> ids, AD address, TEL telecom, String effectiveTimeLow, String effectiveTimeHigh,
			List<II> personIds, List<PN> personNames, List<CS> languages, CS relationshipCode) {
		// All nine values are forwarded positionally. Swapping two arguments of the same type
		// here, such as the two effective times, would compile and silently exchange their values.
		patientCreator.addGuarantor(ids, address, telecom, effectiveTimeLow, effectiveTimeHigh, personIds, personNames, languages, relationshipCode);
	}

	@Override
	public void addContactParty(String effectiveTimeLow, String effectiveTimeHigh, CE code, List<AD> addresses,
			List<TEL> telecoms, List<ON> organizationNames, List<II> organizationIds, CE contactPositionCode,
			List<II> contactPersonIds, List<AD> contactPersonAddresses, List<TEL> contactPersonTelecoms,
			List<PN> contactPersonNames, List<II> personIds, List<PN> personNames, CE personGender,
			String personBirthTime, List<AD> personAddresses, List<TEL> personTelecoms, CE personLanguage) {
		// Nineteen arguments, many of the same list types, are forwarded positionally. The order
		// must match PatientCreator; otherwise, for example, contact person addresses and person
		// addresses would trade places without a compile error.
		patientCreator.addContactParty(effectiveTimeLow, effectiveTimeHigh, code, addresses, telecoms, organizationNames,
				organizationIds, contactPositionCode, contactPersonIds, contactPersonAddresses, contactPersonTelecoms,
				contactPersonNames, personIds, personNames, personGender, personBirthTime, personAddresses, personTelecoms,
				personLanguage);
	}

	@Override
	public void addCoveredParty(Integer setId, List<II> planIds, CD planType, CD policyNumber, List<II> payorIds,
			List<ON> payorNames, List<AD> payorAddresses, List<TEL> payorContactTelecoms, List<EN> payorContactNames,
			List<II> groupNumber, String groupName, String effectiveTimeLow, String effectiveTimeHigh,
			List<PN> insuredNames, List<AD> insuredAddresses, String insuredBirthTime, CD relationshipToPatient,
			List<II> employerIds, List<ON> employerNames) {
		patientCreator.addCoveredParty(setId, planIds, planType, policyNumber, payorIds, payorNames, payorAddresses,
				payorContactTelecoms, payorContactNames, groupNumber, groupName, effectiveTimeLow, effectiveTimeHigh,
				insuredNames, insuredAddresses, insuredBirthTime, relationshipToPatient, employerIds, employerNames);
	}

	/**
	 * Returns the delegate's patient, not a stored reference. It is therefore the object passed to
	 * the superclass only while the delegate returns a fixed instance.
	 */
	@Override
	public P getPatient() {
		return patientCreator.getPatient();
	}
}
