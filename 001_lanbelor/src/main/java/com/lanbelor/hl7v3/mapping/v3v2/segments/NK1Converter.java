/*
 * Maps the contacts of an HL7v3 patient person onto NK1 repetitions of an HL7v2 group. Each of the
 * three public overloads accepts one patient message type and unwraps the patient person. It walks
 * first the contact parties, then the personal relationships, with one counter shared by both
 * loops. That counter picks the NK1 repetition and yields the 1-based NK1-1 set id, so
 * relationships are numbered after contact parties. The two private converters write the fields
 * and read the address, telecom, social security number and name mapping options from the mapper
 * configuration.
 */
package com.lanbelor.hl7v3.mapping.v3v2.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.AddressSetter;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.CodeSetter;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.IdentifierSetter;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.NameSetter;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.TelecomSetter;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.COCTMT030007UVPerson;
import com.lanbelor.hl7v3.ws.common.COCTMT030207UVPerson;
import com.lanbelor.hl7v3.ws.common.COCTMT150007UVOrganization;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.IVLTS;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02ContactParty;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Person;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02PersonalRelationship;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02ContactParty;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02PatientPatientPerson;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02PersonalRelationship;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02ContactParty;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Person;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02PersonalRelationship;
import com.lanbelor.hl7v3.ws.common.TEL;

import java.util.List;

import javax.xml.bind.JAXBElement;

/**
 * Writes one NK1 repetition of a message or group per contact party, then one per personal relationship, of
 * an HL7v3 patient.
 */
public class NK1Converter {

	public static void convertNK1(Group group, PRPAMT201301UV02Patient patient, HL7v2MapperConfiguration mapperConfiguration) throws HL7Exception {
		// A patient with no patient person gets no NK1 repetition at all.
		PRPAMT201301UV02Person person = patient.getPatientPerson() == null ? null : patient.getPatientPerson().getValue();
		if(person == null)
			return;
		// rep is not reset between the loops. With two contact parties and one relationship, NK1
		// repetitions 0, 1 and 2 get set ids 1, 2 and 3, and the relationship is the third. nk1 is
		// called with rep before the increment, and the converter receives it after.
		int rep = 0;
		for(PRPAMT201301UV02ContactParty c: person.getContactParty())
			convertContactParty(nk1(group, rep++), rep, c.getId(), c.getCode(), c.getAddr(), c.getTelecom(), c.getEffectiveTime(), value(c.getContactPerson()), value(c.getContactOrganization()), mapperConfiguration);
		for(PRPAMT201301UV02PersonalRelationship r: person.getPersonalRelationship())
			convertPersonalRelationship(nk1(group, rep++), rep, r.getCode(), r.getAddr(), r.getTelecom(), value(r.getRelationshipHolder1()), mapperConfiguration);
	}

	/**
	 * Same mapping for the PRPAMT201302UV02 patient; its person type differs, but contact parties
	 * and relationships flow through the same converters.
	 */
	public static void convertNK1(Group group, PRPAMT201302UV02Patient patient, HL7v2MapperConfiguration mapperConfiguration) throws HL7Exception {
		PRPAMT201302UV02PatientPatientPerson person = patient.getPatientPerson() == null ? null : patient.getPatientPerson().getValue();
		if(person == null)
			return;
		int rep = 0;
		for(PRPAMT201302UV02ContactParty c: person.getContactParty())
			convertContactParty(nk1(group, rep++), rep, c.getId(), c.getCode(), c.getAddr(), c.getTelecom(), c.getEffectiveTime(), value(c.getContactPerson()), value(c.getContactOrganization()), mapperConfiguration);
		for(PRPAMT201302UV02PersonalRelationship r: person.getPersonalRelationship())
			convertPersonalRelationship(nk1(group, rep++), rep, r.getCode(), r.getAddr(), r.getTelecom(), value(r.getRelationshipHolder1()), mapperConfiguration);
	}

	/**
	 * Same mapping for the PRPAMT201310UV02 patient.
	 */
	public static void convertNK1(Group group, PRPAMT201310UV02Patient patient, HL7v2MapperConfiguration mapperConfiguration) throws HL7Exception {
		PRPAMT201310UV02Person person = patient.getPatientPerson() == null ? null : patient.getPatientPerson().getValue();
		if(person == null)
			return;
		int rep = 0;
		for(PRPAMT201310UV02ContactParty c: person.getContactParty())
			convertContactParty(nk1(group, rep++), rep, c.getId(), c.getCode(), c.getAddr(), c.getTelecom(), c.getEffectiveTime(), value(c.getContactPerson()), value(c.getContactOrganization()), mapperConfiguration);
		for(PRPAMT201310UV02PersonalRelationship r: person.getPersonalRelationship())
			convertPersonalRelationship(nk1(group, rep++), rep, r.getCode(), r.getAddr(), r.getTelecom(), value(r.getRelationshipHolder1()), mapperConfiguration);
	}

	/**
	 * NK1-1 set id, NK1-4 address, NK1-5/6 home and business telecoms, NK1-7 contact role, NK1-8/9 start and end
	 * date; for a contact person NK1-2 names, NK1-15 gender, NK1-16 birth time, NK1-20 language, NK1-31/32 its
	 * telecoms and addresses; for a contact organization NK1-12 its first id and NK1-13 its names. The id with
	 * the social security number root (of the contact party or the person) goes to NK1-37.
	 */
	private static void convertContactParty(Segment nk1, int setId, List<? extends II> ids, CE code, List<AD> addr, List<TEL> telecoms, IVLTS effectiveTime,
			COCTMT030207UVPerson person, COCTMT150007UVOrganization organization, HL7v2MapperConfiguration mapperConfiguration) throws HL7Exception {
		// setId is the 1-based position computed by the caller.
		Terser.set(nk1, 1, 0, 1, 1, String.valueOf(setId));
		AddressSetter.setAddresses(nk1, 4, addr, mapperConfiguration.getStreetTag());
		// One telecom list is split across NK1-5 and NK1-6; both field numbers go to TelecomSetter
		// together.
		TelecomSetter.setTelecoms(nk1, 5, 6, telecoms, mapperConfiguration.isUseMultipleTelecomFields(), mapperConfiguration.isUseUnformattedTelephoneNumber());
		CodeSetter.setCode(nk1, 7, 0, code);
		// NK1-8 and NK1-9 read the low and the high bound of the same effectiveTime, chosen by the
		// boolean.
		Terser.set(nk1, 8, 0, 1, 1, CodeSetter.getTime(effectiveTime, true));
		Terser.set(nk1, 9, 0, 1, 1, CodeSetter.getTime(effectiveTime, false));
		// The social security number is looked up first among the contact party's own ids. Only
		// when none matches the configured root are the person's ids searched below.
		II ssn = IdentifierSetter.findId(ids, mapperConfiguration.getSocialSecurityNumberRoot());
		if(person != null) {
			NameSetter.setNames(nk1, 2, person.getName());
			if(person.getAdministrativeGenderCode() != null)
				Terser.set(nk1, 15, 0, 1, 1, person.getAdministrativeGenderCode().getCode());
			Terser.set(nk1, 16, 0, 1, 1, CodeSetter.getTime(person.getBirthTime()));
			if(!person.getLanguageCommunication().isEmpty())
				CodeSetter.setCode(nk1, 20, 0, person.getLanguageCommunication().get(0).getLanguageCode());
			TelecomSetter.setTelecoms(nk1, 31, person.getTelecom(), mapperConfiguration.isUseMultipleTelecomFields(), mapperConfiguration.isUseUnformattedTelephoneNumber());
			AddressSetter.setAddresses(nk1, 32, person.getAddr(), mapperConfiguration.getStreetTag());
			// This fallback to the person's ids is only reached when a contact person is present.
			if(ssn == null)
				ssn = IdentifierSetter.findId(person.getId(), mapperConfiguration.getSocialSecurityNumberRoot());
		}
		// Person and organization are not exclusive: a contact party carrying both fills NK1-2 and
		// NK1-12/13 in the same repetition.
		if(organization != null) {
			if(!organization.getId().isEmpty())
				IdentifierSetter.setId(nk1, 12, 0, organization.getId().get(0));
			NameSetter.setOrganizationNames(nk1, 13, organization.getName());
		}
		// Only the extension reaches NK1-37; the root used for the match is not written.
		if(ssn != null)
			Terser.set(nk1, 37, 0, 1, 1, ssn.getExtension());
	}

	/**
	 * NK1-1 set id, NK1-3 relationship, NK1-4 address, NK1-5/6 telecoms and, with personal relationship name
	 * mapping enabled, NK1-2 the names of the relationship holder.
	 */
	private static void convertPersonalRelationship(Segment nk1, int setId, CE code, List<AD> addr, List<TEL> telecoms, COCTMT030007UVPerson holder,
			HL7v2MapperConfiguration mapperConfiguration) throws HL7Exception {
		Terser.set(nk1, 1, 0, 1, 1, String.valueOf(setId));
		CodeSetter.setCode(nk1, 3, 0, code);
		AddressSetter.setAddresses(nk1, 4, addr, mapperConfiguration.getStreetTag());
		TelecomSetter.setTelecoms(nk1, 5, 6, telecoms, mapperConfiguration.isUseMultipleTelecomFields(), mapperConfiguration.isUseUnformattedTelephoneNumber());
		// Relationship holder names go to NK1-2 only when the configuration enables it. Otherwise
		// the repetition carries just code, address and telecoms.
		if(holder != null && mapperConfiguration.isPersonalRelationshipNameMappingEnabled())
			NameSetter.setNames(nk1, 2, holder.getName());
	}

	/**
	 * Fetches the NK1 repetition by index from the group the caller passed in.
	 */
	private static Segment nk1(Group group, int repetition) throws HL7Exception {
		return (Segment) group.get("NK1", repetition);
	}

	/**
	 * Unwraps an optional JAXB element, treating an absent wrapper like an absent value.
	 */
	private static <T> T value(JAXBElement<T> element) {
		return element == null ? null : element.getValue();
	}
}
