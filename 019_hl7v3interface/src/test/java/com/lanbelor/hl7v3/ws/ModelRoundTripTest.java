/*
 * Checks that a PIX feed message keeps its patient ids, names, address, telecom and message id
 * through a round trip. The message is read from the PRPA_IN201301UV02.xml test resource,
 * marshalled to a string and unmarshalled again. Values are read through the Patient and Person
 * views and the name and address holders, so the test also exercises those helpers against the
 * bound classes.
 */
package com.lanbelor.hl7v3.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

import com.lanbelor.hl7v3.ws.common.ObjectFactory;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.holders.AddressHolder;
import com.lanbelor.hl7v3.ws.holders.EntityNameHolder;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.hl7v3.ws.interfaces.Person;

class ModelRoundTripTest {

	@Test
	void pixFeedKeepsNamesAddressIdsAndTelecomThroughARoundTrip() throws Exception {
		// The context is built from the ObjectFactory registry, so every type reachable from it
		// can be read and written.
		JAXBContext context = JAXBContext.newInstance(ObjectFactory.class);
		PRPAIN201301UV02 message = (PRPAIN201301UV02) context.createUnmarshaller()
				.unmarshal(getClass().getResource("/PRPA_IN201301UV02.xml"));
		StringWriter out = new StringWriter();
		context.createMarshaller().marshal(message, out);
		// All assertions run on this second unmarshal, so a value lost while marshalling fails the
		// test.
		message = (PRPAIN201301UV02) context.createUnmarshaller().unmarshal(new StringReader(out.toString()));

		Patient patient = message.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient();
		assertEquals("PID1", patient.getId().get(0).getExtension());
		assertEquals("1.2.3.5", patient.getId().get(1).getRoot());
		Person person = patient.getPatientPerson().getValue();
		List<PN> names = person.getName();
		assertEquals(2, names.size());
		// The holder picks the given part out of the first name's mixed content.
		assertEquals("Jim", new EntityNameHolder(names.get(0)).getGiven().get(0).getValue());
		assertEquals("Smith", new EntityNameHolder(names.get(1)).getFamily().get(0).getValue());
		// getValue here is the NameText default, which joins the trimmed text of every part with
		// single spaces.
		assertEquals("Jimmy Smith", names.get(1).getValue());
		AddressHolder address = new AddressHolder(person.getAddr().get(0));
		assertEquals("1 Main St", address.getStreetAddressLine());
		assertEquals("Springfield", address.getCity());
		assertEquals("12345", address.getPostalCode());
		assertEquals("tel:+1-555-0100", person.getTelecom().get(0).getValue());
		assertEquals("MSG1", message.getId().getExtension());
	}
}
