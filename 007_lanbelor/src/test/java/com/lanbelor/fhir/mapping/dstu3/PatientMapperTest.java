/*
 * Tests the DSTU3 PatientMapper turning the v3 test patient into a FHIR DSTU3 Patient. It also
 * covers the null result for an unconfigured domain, a web address kept as a URL telecom, and
 * several family parts joined into one.
 */
package com.lanbelor.fhir.mapping.dstu3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.fhir.mapping.FhirUtils;
import com.lanbelor.fhir.mapping.V3Patients;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.ws.common.EnFamily;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;
import com.lanbelor.hl7v3.ws.common.TEL;

import java.text.SimpleDateFormat;
import java.util.List;

import org.hl7.fhir.dstu3.model.Address;
import org.hl7.fhir.dstu3.model.BooleanType;
import org.hl7.fhir.dstu3.model.ContactPoint;
import org.hl7.fhir.dstu3.model.Enumerations;
import org.hl7.fhir.dstu3.model.HumanName;
import org.hl7.fhir.dstu3.model.Identifier;
import org.hl7.fhir.dstu3.model.Patient;
import org.junit.jupiter.api.Test;

class PatientMapperTest {

	@Test
	void convertsV3Patient() throws Exception {
		Patient p = PatientMapper.convertV3Patient(V3Patients.patient(), V3Patients.configuration("1.2.3", true, false));

		// getIdPart leaves out the "Patient/" prefix, so the bare encoded id of 1.2.3/A1 is
		// compared.
		assertEquals(FhirUtils.encodeResourceId(IdentifierCreator.createIdentifier("1.2.3", "A1")), p.getIdElement().getIdPart());
		assertEquals(2, p.getIdentifier().size());
		// The source domain identifier is the second one and is marked USUAL.
		assertEquals(Identifier.IdentifierUse.USUAL, p.getIdentifier().get(1).getUse());
		assertEquals("Muster", p.getName().get(0).getFamily());
		assertEquals("Jim", p.getName().get(0).getGivenAsSingleString());
		assertEquals(HumanName.NameUse.OFFICIAL, p.getName().get(0).getUse());
		assertEquals(Enumerations.AdministrativeGender.MALE, p.getGender());
		assertEquals("19800203", new SimpleDateFormat("yyyyMMdd").format(p.getBirthDate()));
		// the person's telecom, split into system and value
		assertEquals(1, p.getTelecom().size());
		assertEquals(ContactPoint.ContactPointSystem.EMAIL, p.getTelecom().get(0).getSystem());
		assertEquals("jim@example.org", p.getTelecom().get(0).getValue());
		assertEquals(ContactPoint.ContactPointUse.HOME, p.getTelecom().get(0).getUse());
		Address addr = p.getAddress().get(0);
		assertEquals(List.of("Main 1", "Bern", "3000", "CH"), List.of(addr.getLine().get(0).getValue(), addr.getCity(), addr.getPostalCode(), addr.getCountry()));
		assertTrue(p.getActive());
		// the spoken language is the patient's communication, not the resource's language
		assertEquals("de", p.getCommunicationFirstRep().getLanguage().getCodingFirstRep().getCode());
		assertNull(p.getLanguage());
		assertEquals("M", p.getMaritalStatus().getCodingFirstRep().getCode());
		assertTrue(((BooleanType) p.getMultipleBirth()).booleanValue());

		// With domain 7.7.7 and a required resource id there is no id to use, so the mapper
		// returns null.
		assertNull(PatientMapper.convertV3Patient(V3Patients.patient(), V3Patients.configuration("7.7.7", true, false)));
	}

	@Test
	void keepsWebAddressAndAllFamilyParts() throws Exception {
		PRPAMT201301UV02Patient v3 = V3Patients.patient();
		TEL web = new TEL();
		web.setValue("http://example.org/jim");
		// The web telecom is appended after the existing one, so it is expected at index 1.
		v3.getPatientPerson().getValue().getTelecom().add(web);
		EnFamily first = new EnFamily();
		first.setValue("Meier");
		// Inserted at index 0, before the existing family "Muster"; the two parts are expected
		// joined with a space in content order.
		v3.getPatientPerson().getValue().getName().get(0).getContent().add(0, ObjectFactories.pixmanagerObjectFactory.createENFamily(first));
		Patient p = PatientMapper.convertV3Patient(v3, V3Patients.configuration("1.2.3", true, false));

		// The http value is kept whole and the system becomes URL.
		assertEquals(ContactPoint.ContactPointSystem.URL, p.getTelecom().get(1).getSystem());
		assertEquals("http://example.org/jim", p.getTelecom().get(1).getValue());
		assertEquals("Meier Muster", p.getName().get(0).getFamily());
	}
}
