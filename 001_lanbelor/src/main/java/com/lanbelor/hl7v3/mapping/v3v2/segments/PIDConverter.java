package com.lanbelor.hl7v3.mapping.v3v2.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.AddressSetter;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.CodeSetter;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.IdentifierSetter;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.NameSetter;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.TelecomSetter;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02MFMIMT700711UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAMT201304UV02OtherIDs;
import com.lanbelor.hl7v3.ws.common.PRPAMT201304UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201304UV02Person;
import com.lanbelor.hl7v3.ws.common.TEL;
import com.lanbelor.hl7v3.ws.interfaces.OtherIDs;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.hl7v3.ws.interfaces.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills PID segments from HL7v3 patients.
 */
public class PIDConverter {

	/**
	 * PID-3 the patient ids and the other ids (those with the social security number root go to PID-19, those
	 * with the account number root to PID-18), PID-5 the names (with alias mapping enabled, names of use "P" go
	 * to PID-9), PID-7 birth time, PID-8 gender, PID-10 race, PID-11 addresses, PID-13/14 home and business
	 * telecoms, PID-15 first language, PID-16 marital status, PID-17 religion, PID-22 ethnic group, PID-24/25
	 * multiple birth indicator and order.
	 */
	public static void convertPID(Segment pid, Patient patient, HL7v2MapperConfiguration mapperConfiguration) throws HL7Exception {
		Person person = patient.getPatientPerson() == null ? null : patient.getPatientPerson().getValue();

		List<II> ids = new ArrayList<II>(patient.getId());
		List<AD> addresses = new ArrayList<AD>();
		List<TEL> telecoms = new ArrayList<TEL>();
		if(person != null) {
			for(OtherIDs otherIDs: person.getAsOtherIDs())
				ids.addAll(otherIDs.getId());
			addresses.addAll(person.getAddr());
			telecoms.addAll(person.getTelecom());
		}
		addresses.addAll(patient.getAddr());
		telecoms.addAll(patient.getTelecom());

		// identifiers
		II ssn = IdentifierSetter.findId(ids, mapperConfiguration.getSocialSecurityNumberRoot());
		II accountNumber = IdentifierSetter.findId(ids, mapperConfiguration.getAccountNumberRoot());
		ids.remove(ssn);
		ids.remove(accountNumber);
		IdentifierSetter.setIds(pid, 3, 0, ids);
		IdentifierSetter.setId(pid, 18, 0, accountNumber);
		if(ssn != null)
			Terser.set(pid, 19, 0, 1, 1, ssn.getExtension());

		AddressSetter.setAddresses(pid, 11, addresses, mapperConfiguration.getStreetTag());
		TelecomSetter.setTelecoms(pid, 13, 14, telecoms, mapperConfiguration.isUseMultipleTelecomFields(), mapperConfiguration.isUseUnformattedTelephoneNumber());

		if(person == null)
			return;

		// names
		List<PN> names = new ArrayList<PN>();
		List<PN> aliases = new ArrayList<PN>();
		for(PN name: person.getName()) {
			if(mapperConfiguration.isPatientAliasMappingEnabled() && name.getUse().contains("P"))
				aliases.add(name);
			else
				names.add(name);
		}
		NameSetter.setNames(pid, 5, names);
		NameSetter.setNames(pid, 9, aliases);

		Terser.set(pid, 7, 0, 1, 1, CodeSetter.getTime(person.getBirthTime()));
		if(person.getAdministrativeGenderCode() != null)
			Terser.set(pid, 8, 0, 1, 1, person.getAdministrativeGenderCode().getCode());
		int rep = 0;
		for(CE race: person.getRaceCode())
			CodeSetter.setCode(pid, 10, rep++, race);
		if(!person.getLanguageCommunication().isEmpty())
			CodeSetter.setCode(pid, 15, 0, person.getLanguageCommunication().get(0).getLanguageCode());
		CodeSetter.setCode(pid, 16, 0, person.getMaritalStatusCode());
		CodeSetter.setCode(pid, 17, 0, person.getReligiousAffiliationCode());
		rep = 0;
		for(CE ethnicGroup: person.getEthnicGroupCode())
			CodeSetter.setCode(pid, 22, rep++, ethnicGroup);
		if(person.getMultipleBirthInd() != null && person.getMultipleBirthInd().isValue() != null)
			Terser.set(pid, 24, 0, 1, 1, person.getMultipleBirthInd().isValue() ? "Y" : "N");
		if(person.getMultipleBirthOrderNumber() != null)
			Terser.set(pid, 25, 0, 1, 1, person.getMultipleBirthOrderNumber().getValue());
	}

	/**
	 * Fills the PID of the query response group i with the ids (PID-3, appended to those already there) of the
	 * patient of subject i, and PID-5 with its names when PID-5 is still empty. Several slots may hold the same
	 * group, whose PID then collects the ids of all their patients.
	 */
	public static void convertPID(Structure[] queryResponseGroups, PRPAIN201310UV02 rsp, HL7v2MapperConfiguration mapperConfiguration) throws HL7Exception {
		List<PRPAIN201310UV02MFMIMT700711UV01Subject1> subjects = rsp.getControlActProcess().getSubject();
		for(int i = 0; i < queryResponseGroups.length && i < subjects.size(); i++) {
			if(subjects.get(i) == null || subjects.get(i).getRegistrationEvent() == null || subjects.get(i).getRegistrationEvent().getSubject1() == null)
				continue;
			PRPAMT201304UV02Patient patient = subjects.get(i).getRegistrationEvent().getSubject1().getPatient();
			if(patient == null)
				continue;
			Segment pid = (Segment) ((Group) queryResponseGroups[i]).get("PID");
			int rep = IdentifierSetter.setIds(pid, 3, pid.getField(3).length, patient.getId());
			PRPAMT201304UV02Person person = patient.getPatientPerson() == null ? null : patient.getPatientPerson().getValue();
			if(person != null) {
				for(PRPAMT201304UV02OtherIDs otherIDs: person.getAsOtherIDs())
					rep = IdentifierSetter.setIds(pid, 3, rep, otherIDs.getId());
				if(pid.getField(5).length == 0)
					NameSetter.setNames(pid, 5, person.getName());
			}
		}
	}
}
