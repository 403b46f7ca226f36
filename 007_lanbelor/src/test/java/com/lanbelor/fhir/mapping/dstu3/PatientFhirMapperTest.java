/*
 * Tests the DSTU3 PatientFhirMapper by filling a RecordAddedCreator from a FHIR patient built in
 * code and reading the v3 patient back. The checks cover ids, names, birth time, gender, address,
 * telecom, marital status, birth order and photo, and that a photo given only by URL is left out.
 */
package com.lanbelor.fhir.mapping.dstu3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanbelor.hl7v3.messages.creators.RecordAddedCreator;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Person;
import com.lanbelor.hl7v3.ws.holders.AddressHolder;
import com.lanbelor.hl7v3.ws.holders.EntityNameHolder;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.hl7.fhir.dstu3.model.Address;
import org.hl7.fhir.dstu3.model.ContactPoint;
import org.hl7.fhir.dstu3.model.Enumerations;
import org.hl7.fhir.dstu3.model.HumanName;
import org.hl7.fhir.dstu3.model.IntegerType;
import org.hl7.fhir.dstu3.model.Patient;
import org.junit.jupiter.api.Test;

class PatientFhirMapperTest {

	@Test
	void fillsV3PatientCreator() throws Exception {
		Patient p = new Patient();
		p.addIdentifier().setSystem("urn:oid:1.2.3").setValue("A1");
		// The "urn:oid:" systems become bare roots, giving "1.2.3:A1" and "9.9.9:B2" in identifier
		// order.
		p.addIdentifier().setSystem("urn:oid:9.9.9").setValue("B2");
		p.addName().setUse(HumanName.NameUse.OFFICIAL).setFamily("Muster").addGiven("Jim").addPrefix("Dr.");
		// Two names with different uses; the asserts expect OFFICIAL as v3 use "L" and MAIDEN as
		// "M".
		p.addName().setUse(HumanName.NameUse.MAIDEN).setFamily("Meier");
		// Parsed with the same pattern the mapper writes, so the expected birth time is again
		// "19800203" in the default time zone.
		p.setBirthDate(new java.text.SimpleDateFormat("yyyyMMdd").parse("19800203"));
		p.setGender(Enumerations.AdministrativeGender.FEMALE);
		p.addAddress().setUse(Address.AddressUse.HOME).addLine("Main 1").setCity("Bern").setPostalCode("3000").setCountry("CH");
		// A PHONE value without a scheme is expected with the "tel:" prefix on the v3 side.
		p.addTelecom().setSystem(ContactPoint.ContactPointSystem.PHONE).setValue("+41441234567").setUse(ContactPoint.ContactPointUse.HOME);
		p.getMaritalStatus().addCoding().setCode("M");
		// An integer multiple birth sets the birth order number "2", not the indicator.
		p.setMultipleBirth(new IntegerType(2));
		// The data bytes are expected Base64-encoded in the v3 description, with "image/png" as
		// media type.
		p.addPhoto().setContentType("image/png").setData("PNG".getBytes(StandardCharsets.UTF_8));

		RecordAddedCreator creator = new RecordAddedCreator();
		PatientFhirMapper.convertFhirPatient(p, creator);
		PRPAMT201301UV02Patient v3 = creator.getPatient();
		PRPAMT201301UV02Person person = v3.getPatientPerson().getValue();

		assertEquals(List.of("1.2.3:A1", "9.9.9:B2"), v3.getId().stream().map(id -> id.getRoot() + ":" + id.getExtension()).toList());
		assertEquals(2, person.getName().size());
		// The holders give access to the name and address parts by kind, read from the JAXB
		// content lists.
		EntityNameHolder name = new EntityNameHolder(person.getName().get(0));
		assertEquals(List.of("Muster", "Jim", "Dr.", "L"), List.of(name.getFamily().get(0).getValue(), name.getGiven().get(0).getValue(), name.getPrefix().get(0).getValue(), name.getUse().get(0)));
		assertEquals("M", person.getName().get(1).getUse().get(0));
		assertEquals("19800203", person.getBirthTime().getValue());
		assertEquals("F", person.getAdministrativeGenderCode().getCode());
		AddressHolder addr = new AddressHolder(person.getAddr().get(0));
		assertEquals(List.of("Main 1", "Bern", "3000", "CH", "H"), List.of(addr.getStreetAddressLine(), addr.getCity(), addr.getPostalCode(), addr.getCountry(), addr.getUse().get(0)));
		assertEquals("tel:+41441234567", person.getTelecom().get(0).getValue());
		assertEquals("H", person.getTelecom().get(0).getUse().get(0));
		assertEquals("M", person.getMaritalStatusCode().getCode());
		assertEquals("2", person.getMultipleBirthOrderNumber().getValue());
		assertEquals("image/png", person.getDesc().getMediaType());
		assertEquals("PNG", new String(Base64.getDecoder().decode(person.getDesc().getValue()), StandardCharsets.UTF_8));
	}

	@Test
	void photoByUrlOnlyIsSkipped() {
		Patient p = new Patient();
		p.addName().setFamily("Muster");
		// Only a URL and no data: the mapper must leave out the description, while the name is
		// still mapped.
		p.addPhoto().setContentType("image/png").setUrl("http://example.org/jim.png");

		RecordAddedCreator creator = new RecordAddedCreator();
		PatientFhirMapper.convertFhirPatient(p, creator);
		PRPAMT201301UV02Person person = creator.getPatient().getPatientPerson().getValue();

		assertEquals(1, person.getName().size());
		assertNull(person.getDesc());
	}
}
