/*
 * Builds a patient JAXB tree by property name through JaxbTree, so subclasses only supply the
 * patient class. The constructor creates the patient and its patientPerson once, and each add or
 * set method writes into those two held objects. Most methods first ask JaxbTree.has whether the
 * model has the element and return without effect if it does not, so one call sequence works on
 * models with fewer elements. Static helpers turn plain strings and numbers into HL7 datatypes
 * (names, timestamps, intervals, INT) and give null or skip on null input, letting callers pass
 * optional values straight through.
 */
package com.lanbelor.hl7v3.messages.patient.creators;

import java.util.List;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.messages.creators.interfaces.PatientCreator;
import com.lanbelor.hl7v3.util.JaxbTree;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.BL;
import com.lanbelor.hl7v3.ws.common.BinaryDataEncoding;
import com.lanbelor.hl7v3.ws.common.CD;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.ED;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.EnFamily;
import com.lanbelor.hl7v3.ws.common.EnGiven;
import com.lanbelor.hl7v3.ws.common.EnPrefix;
import com.lanbelor.hl7v3.ws.common.EnSuffix;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.INT;
import com.lanbelor.hl7v3.ws.common.IVLTS;
import com.lanbelor.hl7v3.ws.common.IVXBTS;
import com.lanbelor.hl7v3.ws.common.ON;
import com.lanbelor.hl7v3.ws.common.ObjectFactory;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.TEL;
import com.lanbelor.hl7v3.ws.common.TS;

/**
 * Builds a patient of any of the PRPA_MT2013xx models: they share the element names, so the tree is
 * built by name. Parts that a model has no element for are left out.
 * @param <T> the patient class
 */
public abstract class AbstractPatientCreator<T> implements PatientCreator<T> {

	/**
	 * Creates the JAXBElement wrappers that name parts and interval bounds need before they can
	 * enter a mixed-content list.
	 */
	private static final ObjectFactory FACTORY = new ObjectFactory();

	/**
	 * Code systems attached to gender and marital status codes, so callers pass only the bare code
	 * string.
	 */
	private static final String GENDER_CODE_SYSTEM = "2.16.840.1.113883.5.1";
	private static final String MARITAL_STATUS_CODE_SYSTEM = "2.16.840.1.113883.5.2";

	/**
	 * The patient and its patientPerson, created once in the constructor. Every method writes into
	 * these, and getPatient returns this same patient each time.
	 */
	protected final T patient;
	protected final Object person;

	/**
	 * Order matters here: the patient must exist before its classCode, statusCode and person are
	 * set. The person is fetched once so all person methods share it, and every patient starts
	 * with status active.
	 */
	protected AbstractPatientCreator(Class<T> patientClass) {
		patient = JaxbTree.create(patientClass);
		JaxbTree.addValue(patient, "classCode", "PAT");
		JaxbTree.set(patient, "statusCode", CodeCreator.createCode("active", CS.class));
		person = JaxbTree.child(patient, "patientPerson");
		JaxbTree.addValue(person, "classCode", "PSN");
	}

	@Override
	public void addPatientId(II id) {
		JaxbTree.addValue(patient, "id", id);
	}

	@Override
	public void addPatientId(String extension, String root, String assigningAuthorityName) {
		// Note the reorder: the interface takes extension first, but IdentifierCreator receives
		// root first.
		addPatientId(IdentifierCreator.createIdentifier(root, extension, assigningAuthorityName));
	}

	@Override
	public void addPersonName(PN name) {
		JaxbTree.addValue(person, "name", name);
	}

	@Override
	public void addPersonName(String family, String given, String prefix, String suffix) {
		// A name with no parts at all is not added. Any one part, for example only a family name,
		// is enough to add a name.
		if (family != null || given != null || prefix != null || suffix != null)
			addPersonName(createName(PN.class, family, given, prefix, suffix));
	}

	@Override
	public void setPersonBirthTime(String birthTime) {
		// Models without birthTime drop the value. A null birthTime becomes a null TS through
		// timestamp.
		if (JaxbTree.has(person, "birthTime"))
			JaxbTree.set(person, "birthTime", timestamp(TS.class, birthTime));
	}

	@Override
	public void setPersonAdministrativeGender(String gender) {
		// The bare gender string is coded together with GENDER_CODE_SYSTEM by CodeCreator.
		if (JaxbTree.has(person, "administrativeGenderCode"))
			JaxbTree.set(person, "administrativeGenderCode", CodeCreator.createCode(gender, GENDER_CODE_SYSTEM, CE.class));
	}

	@Override
	public void addPersonAddress(AD address) {
		if (JaxbTree.has(person, "addr"))
			JaxbTree.addValue(person, "addr", address);
	}

	@Override
	public void addPersonTelecom(TEL telecom) {
		if (JaxbTree.has(person, "telecom"))
			JaxbTree.addValue(person, "telecom", telecom);
	}

	@Override
	public void setPersonMaritalStatus(String maritalStatus) {
		if (JaxbTree.has(person, "maritalStatusCode"))
			JaxbTree.set(person, "maritalStatusCode", CodeCreator.createCode(maritalStatus, MARITAL_STATUS_CODE_SYSTEM, CE.class));
	}

	@Override
	public void setPersonMultipleBirthInd(boolean multipleBirth) {
		// The flag is wrapped in BL. Because it is a primitive, this writes true or false whenever
		// the model has the element.
		if (JaxbTree.has(person, "multipleBirthInd")) {
			BL value = new BL();
			value.setValue(multipleBirth);
			JaxbTree.set(person, "multipleBirthInd", value);
		}
	}

	@Override
	public void setPersonMultipleBirthOrder(Integer order) {
		// A null order is ignored; otherwise, for example, 2 is written as INT value "2".
		if (order != null && JaxbTree.has(person, "multipleBirthOrderNumber"))
			JaxbTree.set(person, "multipleBirthOrderNumber", integer(order));
	}

	@Override
	public void setPersonDescription(String data, String mediaType) {
		// Null data writes nothing. The data is labelled as base64 but is neither checked nor
		// encoded here, so callers must pass text that is already encoded.
		if (data != null && JaxbTree.has(person, "desc")) {
			ED desc = new ED();
			desc.setRepresentation(BinaryDataEncoding.B_64);
			desc.setMediaType(mediaType);
			desc.setValue(data);
			JaxbTree.set(person, "desc", desc);
		}
	}

	@Override
	public void addPersonOtherIDs(II id, II scopingOrganizationId, ON scopingOrganizationName, CE scopingOrganizationCode) {
		// Each call adds a separate asOtherIDs entry with its own scopingOrganization. A null id,
		// or a model without the element, adds none, while null organization parts are still
		// handed to the tree.
		if (id == null || !JaxbTree.has(person, "asOtherIDs"))
			return;
		Object otherIDs = JaxbTree.add(person, "asOtherIDs");
		JaxbTree.addValue(otherIDs, "classCode", "PAT");
		JaxbTree.addValue(otherIDs, "id", id);
		Object organization = JaxbTree.child(otherIDs, "scopingOrganization");
		JaxbTree.set(organization, "classCode", "ORG");
		JaxbTree.addValue(organization, "id", scopingOrganizationId);
		JaxbTree.addValue(organization, "name", scopingOrganizationName);
		JaxbTree.set(organization, "code", scopingOrganizationCode);
	}

	@Override
	public void addProviderOrganization(II id, String name, CE code) {
		// Each call also appends a new contactParty holding only classCode CON. A null name adds
		// no name.
		Object organization = JaxbTree.child(patient, "providerOrganization");
		JaxbTree.set(organization, "classCode", "ORG");
		JaxbTree.addValue(organization, "id", id);
		if (name != null)
			JaxbTree.addValue(organization, "name", text(ON.class, name));
		JaxbTree.set(organization, "code", code);
		JaxbTree.set(JaxbTree.add(organization, "contactParty"), "classCode", "CON");
	}

	@Override
	public void addMatchConfidence(int confidence) {
		// Only models with subjectOf1 get a match observation. Each call appends one, coded
		// IHE_PDQ, with the confidence stored as INT without a range check; for example, 87 gives
		// value "87".
		if (!JaxbTree.has(patient, "subjectOf1"))
			return;
		Object subject = JaxbTree.add(patient, "subjectOf1");
		JaxbTree.set(subject, "typeCode", "SBJ");
		Object observation = JaxbTree.child(subject, "queryMatchObservation");
		JaxbTree.addValue(observation, "classCode", "COND");
		JaxbTree.addValue(observation, "moodCode", "EVN");
		JaxbTree.set(observation, "code", CodeCreator.createCode("IHE_PDQ", CD.class));
		JaxbTree.set(observation, "value", integer(confidence));
	}

	@Override
	public void addGuarantor(List<II> ids, AD address, TEL telecom, String effectiveTimeLow, String effectiveTimeHigh,
			List<II> personIds, List<PN> personNames, List<CS> languages, CS relationshipCode) {
		// Each call adds its own guarantorRole. The id lists may be null, which addAll skips.
		if (!JaxbTree.has(person, "guarantorRole"))
			return;
		Object guarantor = JaxbTree.add(person, "guarantorRole");
		JaxbTree.addValue(guarantor, "classCode", "GUAR");
		addAll(guarantor, "id", ids);
		JaxbTree.set(guarantor, "addr", address);
		JaxbTree.set(guarantor, "telecom", telecom);
		JaxbTree.set(guarantor, "effectiveTime", interval(effectiveTimeLow, effectiveTimeHigh));
		// With no person ids, names, languages or relationship code, the role ends here without a
		// guarantorPerson, for example for a guarantor given only ids and an address.
		if (isEmpty(personIds) && isEmpty(personNames) && isEmpty(languages) && relationshipCode == null)
			return;
		Object guarantorPerson = JaxbTree.child(guarantor, "guarantorPerson");
		JaxbTree.addValue(guarantorPerson, "classCode", "PSN");
		addAll(guarantorPerson, "id", personIds);
		addAll(guarantorPerson, "name", personNames);
		if (languages != null) {
			// Each language gets its own guarantorLanguage entry, in list order.
			for (CS language : languages)
				JaxbTree.set(JaxbTree.add(guarantorPerson, "guarantorLanguage"), "languageCode", language);
		}
		// the schema wants the relationship, with or without its code
		Object relationship = JaxbTree.child(guarantorPerson, "asPersonalRelationship");
		JaxbTree.addValue(relationship, "classCode", "PRS");
		JaxbTree.set(relationship, "code", relationshipCode);
	}

	@Override
	public void addContactParty(String effectiveTimeLow, String effectiveTimeHigh, CE code, List<AD> addresses,
			List<TEL> telecoms, List<ON> organizationNames, List<II> organizationIds, CE contactPositionCode,
			List<II> contactPersonIds, List<AD> contactPersonAddresses, List<TEL> contactPersonTelecoms,
			List<PN> contactPersonNames, List<II> personIds, List<PN> personNames, CE personGender,
			String personBirthTime, List<AD> personAddresses, List<TEL> personTelecoms, CE personLanguage) {
		// Each call appends one contactParty; nested parts are created only when one of their
		// values is present.
		if (!JaxbTree.has(person, "contactParty"))
			return;
		Object contact = JaxbTree.add(person, "contactParty");
		JaxbTree.set(contact, "classCode", "CON");
		JaxbTree.set(contact, "code", code);
		addAll(contact, "addr", addresses);
		addAll(contact, "telecom", telecoms);
		JaxbTree.set(contact, "effectiveTime", interval(effectiveTimeLow, effectiveTimeHigh));
		// Positions 6 to 12 count only when an organization name or id exists. A
		// contactPositionCode or contact person names given without them are dropped.
		if (!isEmpty(organizationNames) || !isEmpty(organizationIds)) {
			Object organization = JaxbTree.child(contact, "contactOrganization");
			addAll(organization, "id", organizationIds);
			addAll(organization, "name", organizationNames);
			// The organization's contact party is created if any of its five values is present,
			// and its contactPerson only when names exist.
			if (contactPositionCode != null || !isEmpty(contactPersonIds) || !isEmpty(contactPersonAddresses)
					|| !isEmpty(contactPersonTelecoms) || !isEmpty(contactPersonNames)) {
				Object organizationContact = JaxbTree.add(organization, "contactParty");
				JaxbTree.set(organizationContact, "classCode", "CON");
				JaxbTree.set(organizationContact, "code", contactPositionCode);
				addAll(organizationContact, "id", contactPersonIds);
				addAll(organizationContact, "addr", contactPersonAddresses);
				addAll(organizationContact, "telecom", contactPersonTelecoms);
				if (!isEmpty(contactPersonNames)) {
					Object contactPerson = JaxbTree.child(organizationContact, "contactPerson");
					JaxbTree.addValue(contactPerson, "classCode", "PSN");
					addAll(contactPerson, "name", contactPersonNames);
				}
			}
		}
		// The direct contact person is built if any of its seven values is present, independent of
		// the organization branch, so one call can fill both.
		if (!isEmpty(personIds) || !isEmpty(personNames) || personGender != null || personBirthTime != null
				|| !isEmpty(personAddresses) || !isEmpty(personTelecoms) || personLanguage != null) {
			Object contactPerson = JaxbTree.child(contact, "contactPerson");
			JaxbTree.addValue(contactPerson, "classCode", "PSN");
			addAll(contactPerson, "id", personIds);
			addAll(contactPerson, "name", personNames);
			addAll(contactPerson, "telecom", personTelecoms);
			JaxbTree.set(contactPerson, "administrativeGenderCode", personGender);
			JaxbTree.set(contactPerson, "birthTime", timestamp(TS.class, personBirthTime));
			addAll(contactPerson, "addr", personAddresses);
			if (personLanguage != null)
				JaxbTree.set(JaxbTree.add(contactPerson, "languageCommunication"), "languageCode", personLanguage);
		}
	}

	@Override
	public void addCoveredParty(Integer setId, List<II> planIds, CD planType, CD policyNumber, List<II> payorIds,
			List<ON> payorNames, List<AD> payorAddresses, List<TEL> payorContactTelecoms, List<EN> payorContactNames,
			List<II> groupNumber, String groupName, String effectiveTimeLow, String effectiveTimeHigh,
			List<PN> insuredNames, List<AD> insuredAddresses, String insuredBirthTime, CD relationshipToPatient,
			List<II> employerIds, List<ON> employerNames) {
		// Each call appends one coveredPartyOf. A sequenceNumber is written only when setId is
		// non-null.
		if (!JaxbTree.has(patient, "coveredPartyOf"))
			return;
		Object coveredParty = JaxbTree.add(patient, "coveredPartyOf");
		JaxbTree.addValue(coveredParty, "typeCode", "COV");
		if (setId != null)
			JaxbTree.set(coveredParty, "sequenceNumber", integer(setId));
		Object record = JaxbTree.child(coveredParty, "coverageRecord");
		JaxbTree.addValue(record, "classCode", "COV");
		JaxbTree.addValue(record, "moodCode", "EVN");
		// The groupNumber identifiers become ids of the coverage record itself.
		addAll(record, "id", groupNumber);
		// The beneficiary branch is created if a relationship, an employer id or name, or a group
		// name is present. Its groupOrganization is created only when there are names.
		if (relationshipToPatient != null || !isEmpty(employerIds) || !isEmpty(employerNames) || groupName != null) {
			Object beneficiaryOf = JaxbTree.child(record, "beneficiary");
			JaxbTree.addValue(beneficiaryOf, "typeCode", "BEN");
			Object beneficiary = JaxbTree.child(beneficiaryOf, "beneficiary");
			JaxbTree.addValue(beneficiary, "classCode", "COVPTY");
			addAll(beneficiary, "id", employerIds);
			JaxbTree.set(beneficiary, "code", relationshipToPatient);
			if (!isEmpty(employerNames) || groupName != null) {
				Object group = JaxbTree.child(beneficiary, "groupOrganization");
				addAll(group, "name", employerNames);
				// The group name is added after the employer names, as one more ON name.
				if (groupName != null)
					JaxbTree.addValue(group, "name", text(ON.class, groupName));
			}
		}
		// The component and policyOrProgram are created on every call, even when no plan data is
		// given.
		Object component = JaxbTree.add(record, "component");
		JaxbTree.set(component, "typeCode", "COMP");
		Object policy = JaxbTree.child(component, "policyOrProgram");
		JaxbTree.addValue(policy, "classCode", "COV");
		JaxbTree.addValue(policy, "moodCode", "EVN");
		addAll(policy, "id", planIds);
		// The policy number CD becomes one more id, with its codeSystem as root and its code as
		// extension. For example, system 1.2.3 with code 77 gives root 1.2.3 and extension 77.
		if (policyNumber != null)
			JaxbTree.addValue(policy, "id", IdentifierCreator.createIdentifier(policyNumber.getCodeSystem(), policyNumber.getCode()));
		JaxbTree.set(policy, "code", planType);
		JaxbTree.set(policy, "effectiveTime", interval(effectiveTimeLow, effectiveTimeHigh));
		// The holder chain is created only when an insured name, address or birth time is given.
		// The address sits on policyHolder, while names and birth time sit on its person.
		if (!isEmpty(insuredNames) || !isEmpty(insuredAddresses) || insuredBirthTime != null) {
			Object holder = JaxbTree.child(JaxbTree.child(policy, "holder"), "policyHolder");
			JaxbTree.addValue(holder, "classCode", "POLHOLD");
			addAll(holder, "addr", insuredAddresses);
			Object insured = JaxbTree.child(holder, "policyHolderPerson");
			JaxbTree.addValue(insured, "classCode", "PSN");
			addAll(insured, "name", insuredNames);
			JaxbTree.set(insured, "birthTime", timestamp(TS.class, insuredBirthTime));
		}
		// The author and underwriter are created if any of the five payor values is present.
		if (!isEmpty(payorIds) || !isEmpty(payorNames) || !isEmpty(payorAddresses) || !isEmpty(payorContactTelecoms)
				|| !isEmpty(payorContactNames)) {
			Object author = JaxbTree.add(policy, "author");
			JaxbTree.addValue(author, "typeCode", "AUT");
			Object underwriter = JaxbTree.child(author, "underwriter");
			JaxbTree.addValue(underwriter, "classCode", "UNDWRT");
			addAll(underwriter, "id", payorIds);
			addAll(underwriter, "name", payorNames);
			addAll(underwriter, "addr", payorAddresses);
			addAll(underwriter, "telecom", payorContactTelecoms);
			// Each contact name is turned into an ON from its getValue() and appended after
			// payorNames on the same underwriter.
			if (payorContactNames != null) {
				for (EN name : payorContactNames)
					JaxbTree.addValue(underwriter, "name", text(ON.class, name.getValue()));
			}
		}
	}

	@Override
	public T getPatient() {
		return patient;
	}

	/**
	 * @return a name of the given type with the given parts, in the order prefix, given, family,
	 *         suffix
	 */
	public static <N extends EN> N createName(Class<N> type, String family, String given, String prefix, String suffix) {
		// Null parts are skipped, so with all four null the result is an empty name. Parts must be
		// wrapped by FACTORY before they can enter the mixed-content list.
		N name = JaxbTree.create(type);
		if (prefix != null) {
			EnPrefix part = new EnPrefix();
			part.setValue(prefix);
			name.getContent().add(FACTORY.createENPrefix(part));
		}
		if (given != null) {
			EnGiven part = new EnGiven();
			part.setValue(given);
			name.getContent().add(FACTORY.createENGiven(part));
		}
		if (family != null) {
			EnFamily part = new EnFamily();
			part.setValue(family);
			name.getContent().add(FACTORY.createENFamily(part));
		}
		if (suffix != null) {
			EnSuffix part = new EnSuffix();
			part.setValue(suffix);
			name.getContent().add(FACTORY.createENSuffix(part));
		}
		return name;
	}

	/**
	 * A null value gives an empty name of the requested type, not null.
	 */
	static <N extends EN> N text(Class<N> type, String value) {
		N name = JaxbTree.create(type);
		if (value != null)
			name.getContent().add(value);
		return name;
	}

	/**
	 * Formats with Integer.toString and applies no range; for example, -5 gives "-5".
	 */
	static INT integer(int value) {
		INT ret = new INT();
		ret.setValue(Integer.toString(value));
		return ret;
	}

	/**
	 * Null in gives null out, so optional times can be handed straight to JaxbTree.set.
	 */
	static <V extends TS> V timestamp(Class<V> type, String value) {
		V ret = null;
		if (value != null) {
			ret = JaxbTree.create(type);
			ret.setValue(value);
		}
		return ret;
	}

	/**
	 * Returns null when both bounds are null; otherwise it adds only the bounds that are given, so
	 * a low without a high yields an interval with only a low.
	 */
	static IVLTS interval(String low, String high) {
		IVLTS ret = null;
		if (low != null || high != null) {
			ret = new IVLTS();
			if (low != null)
				ret.getRest().add(FACTORY.createIVLTSLow(timestamp(IVXBTS.class, low)));
			if (high != null)
				ret.getRest().add(FACTORY.createIVLTSHigh(timestamp(IVXBTS.class, high)));
		}
		return ret;
	}

	/**
	 * A null list adds nothing. Values are added in list order, with null entries included.
	 */
	private static void addAll(Object parent, String property, List<?> values) {
		if (values != null) {
			for (Object value : values)
				JaxbTree.addValue(parent, property, value);
		}
	}

	private static boolean isEmpty(List<?> values) {
		return values == null || values.isEmpty();
	}
}
