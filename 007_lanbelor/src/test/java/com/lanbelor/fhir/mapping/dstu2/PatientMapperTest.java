/*
 * Tests the DSTU2 PatientMapper on the v3 test patient: the field-by-field conversion into a FHIR
 * DSTU2 Patient and the mapping of a marital status code. It also covers a required resource id
 * that cannot be formed, and input of only an id list.
 */
package com.lanbelor.fhir.mapping.dstu2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.uhn.fhir.model.api.TemporalPrecisionEnum;
import ca.uhn.fhir.model.dstu2.composite.AddressDt;
import ca.uhn.fhir.model.dstu2.resource.Patient;
import ca.uhn.fhir.model.dstu2.valueset.AddressUseEnum;
import ca.uhn.fhir.model.dstu2.valueset.AdministrativeGenderEnum;
import ca.uhn.fhir.model.dstu2.valueset.ContactPointUseEnum;
import ca.uhn.fhir.model.dstu2.valueset.IdentifierUseEnum;
import ca.uhn.fhir.model.dstu2.valueset.MaritalStatusCodesEnum;
import ca.uhn.fhir.model.dstu2.valueset.NameUseEnum;
import ca.uhn.fhir.model.primitive.BooleanDt;

import com.lanbelor.fhir.mapping.FhirUtils;
import com.lanbelor.fhir.mapping.V3Patients;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;

import java.util.List;

import org.junit.jupiter.api.Test;

class PatientMapperTest {

	@Test
	void convertsV3Patient() throws Exception {
		// Source domain 1.2.3, resource id required, no v3 merge; the patient id 1.2.3/A1 in that
		// domain becomes the resource id.
		Patient p = PatientMapper.convertV3Patient(V3Patients.patient(), V3Patients.configuration("1.2.3", true, false));

		// In DSTU2 the id value keeps the "Patient/" type prefix, unlike the id part compared in
		// the DSTU3 test.
		assertEquals("Patient/" + FhirUtils.encodeResourceId(IdentifierCreator.createIdentifier("1.2.3", "A1")), p.getId().getValue());
		// The identifier of the other domain comes first, without a use; the source domain
		// identifier A1 follows, marked USUAL.
		assertEquals(2, p.getIdentifier().size());
		assertEquals("urn:oid:9.9.9", p.getIdentifier().get(0).getSystem());
		assertNull(p.getIdentifier().get(0).getUseElement().getValueAsEnum());
		assertEquals("A1", p.getIdentifier().get(1).getValue());
		assertEquals(IdentifierUseEnum.USUAL, p.getIdentifier().get(1).getUseElement().getValueAsEnum());
		assertEquals("Muster", p.getName().get(0).getFamilyAsSingleString());
		assertEquals("Jim", p.getName().get(0).getGivenAsSingleString());
		assertEquals(NameUseEnum.OFFICIAL, p.getName().get(0).getUseElement().getValueAsEnum());
		assertEquals(AdministrativeGenderEnum.MALE, p.getGenderElement().getValueAsEnum());
		assertEquals("1980-02-03", p.getBirthDateElement().getValueAsString());
		// The v3 birth time becomes a date of day precision.
		assertEquals(TemporalPrecisionEnum.DAY, p.getBirthDateElement().getPrecision());
		// the patient's telecom, not the person's
		assertEquals("tel:+41441234567", p.getTelecom().get(0).getValue());
		assertEquals(ContactPointUseEnum.HOME, p.getTelecom().get(0).getUseElement().getValueAsEnum());
		AddressDt addr = p.getAddress().get(0);
		assertEquals(List.of("Main 1", "Bern", "3000", "CH"), List.of(addr.getLine().get(0).getValue(), addr.getCity(), addr.getPostalCode(), addr.getCountry()));
		assertEquals(AddressUseEnum.HOME, addr.getUseElement().getValueAsEnum());
		// The converted patient is expected to be active.
		assertTrue(p.getActive());
		// the spoken language is the patient's communication, not the resource's language
		assertEquals("de", p.getCommunicationFirstRep().getLanguage().getCodingFirstRep().getCode());
		assertTrue(p.getLanguage().isEmpty());
		assertEquals(MaritalStatusCodesEnum.M.getCode(), p.getMaritalStatus().getCodingFirstRep().getCode());
		assertTrue(((BooleanDt) p.getMultipleBirth()).getValue());
	}

	@Test
	void mapsMaritalStatusByCode() throws Exception {
		PRPAMT201301UV02Patient v3 = V3Patients.patient();
		// Changing the v3 code to "U" must change the FHIR code too, which shows the status is
		// mapped from the code and not fixed.
		v3.getPatientPerson().getValue().getMaritalStatusCode().setCode("U");
		Patient p = PatientMapper.convertV3Patient(v3, V3Patients.configuration("1.2.3", true, false));
		assertEquals(MaritalStatusCodesEnum.UNMARRIED.getCode(), p.getMaritalStatus().getCodingFirstRep().getCode());
	}

	@Test
	void requiredResourceIdMissingGivesNullAndIdListGivesIdentifiersOnly() throws Exception {
		// Domain 7.7.7 is not among the patient's ids, so a required resource id cannot be formed
		// and the result is null.
		assertNull(PatientMapper.convertV3Patient(V3Patients.patient(), V3Patients.configuration("7.7.7", true, false)));

		// Given only the id list, with no resource id required, the result has no id and no names,
		// just both identifiers.
		Patient p = PatientMapper.convertV3Patient(V3Patients.patient().getId(), V3Patients.configuration("7.7.7", false, false));
		assertTrue(p.getId().isEmpty());
		assertEquals(2, p.getIdentifier().size());
		assertTrue(p.getName().isEmpty());
	}
}
