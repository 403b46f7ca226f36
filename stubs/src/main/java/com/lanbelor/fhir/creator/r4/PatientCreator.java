/*
 * Stand-in for the maker's FHIR creator library (outside code, not part of this project): builds an R4
 * Patient.
 */
package com.lanbelor.fhir.creator.r4;

import com.lanbelor.fhir.creator.r4.datatype.AddressCreator;
import com.lanbelor.fhir.creator.r4.datatype.IdentifierCreator;

import java.util.Date;

import org.hl7.fhir.r4.model.Address;
import org.hl7.fhir.r4.model.CodeableConcept;
import org.hl7.fhir.r4.model.ContactPoint;
import org.hl7.fhir.r4.model.DateTimeType;
import org.hl7.fhir.r4.model.Enumerations;
import org.hl7.fhir.r4.model.HumanName;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Period;
import org.hl7.fhir.r4.model.Resource;

public class PatientCreator {

	private final Patient patient = new Patient();

	public void setResourceId(String id) {
		patient.setId(id);
	}

	public void addMeta(String profile) {
		patient.getMeta().addProfile(profile);
	}

	/**
	 * Null parts are left out.
	 */
	public void addPatientName(String family, String[] given, String suffix, String text, String prefix,
			Date periodStart, Date periodEnd, String nameExtensionUrl, HumanName.NameUse use) {
		HumanName name = patient.addName();
		name.setFamily(family);
		if (given != null) {
			for (String g : given) {
				name.addGiven(g);
			}
		}
		if (suffix != null) {
			name.addSuffix(suffix);
		}
		name.setText(text);
		if (prefix != null) {
			name.addPrefix(prefix);
		}
		if (periodStart != null || periodEnd != null) {
			name.setPeriod(new Period().setStart(periodStart).setEnd(periodEnd));
		}
		if (nameExtensionUrl != null) {
			name.addExtension().setUrl(nameExtensionUrl);
		}
		if (use != null) {
			name.setUse(use);
		}
	}

	public void setPatientGender(Enumerations.AdministrativeGender gender) {
		patient.setGender(gender);
	}

	public void setPatientBirthDate(Date birthDate) {
		patient.setBirthDate(birthDate);
	}

	public void setPatientDeathDate(Date deathDate) {
		patient.setDeceased(new DateTimeType(deathDate));
	}

	public void addPatientTelecom(String value, ContactPoint.ContactPointSystem system, ContactPoint.ContactPointUse use, Date start, Date end) {
		ContactPoint cp = patient.addTelecom().setValue(value).setSystem(system).setUse(use);
		if (start != null || end != null) {
			cp.setPeriod(new Period().setStart(start).setEnd(end));
		}
	}

	public void addPatientAddress(String[] lines, String city, String district, String postalCode, String country, Address.AddressUse use) {
		patient.addAddress(AddressCreator.createAddress(lines, city, district, postalCode, country, use));
	}

	/**
	 * The identifier carries an extension holding a CodeableConcept (codeSystem, code, display).
	 */
	public void addPatientIdentifierWithExtension(String system, String value, Identifier.IdentifierUse use,
			String extensionUrl, String code, String codeSystem, String display) {
		Identifier identifier = IdentifierCreator.createIdentifier(system, value, use);
		identifier.addExtension(extensionUrl, new CodeableConcept().addCoding(
				new org.hl7.fhir.r4.model.Coding(codeSystem, code, display)));
		patient.addIdentifier(identifier);
	}

	public Resource getResource() {
		return patient;
	}
}
