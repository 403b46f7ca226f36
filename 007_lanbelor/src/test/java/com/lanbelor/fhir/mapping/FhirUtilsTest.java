/*
 * Checks FhirUtils: a v3 id survives encoding into a resource id and parsing back, a CX patient id
 * encodes to the same value, and main prints a parseable id. It also checks that bundle entries
 * can be extracted and a resource turned into a DOM.
 */
package com.lanbelor.fhir.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.ws.common.II;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.Patient;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class FhirUtilsTest {

	@Test
	void resourceIdRoundTrip() throws Exception {
		String encoded = FhirUtils.encodeResourceId(IdentifierCreator.createIdentifier("1.2.3", "123"));
		// The encoded id must hold no "=" padding, and parsing must accept the type-qualified
		// "Patient/" form.
		assertFalse(encoded.contains("="));
		II id = FhirUtils.parseResourceId("Patient/" + encoded);
		assertEquals(List.of("1.2.3", "123"), List.of(id.getRoot(), id.getExtension()));
		// a CX patient id gives the same resource id
		assertEquals(encoded, FhirUtils.encodeCxPatientId("123^^^&1.2.3&ISO"));
		// Without an assigning authority there is no root, and encoding fails.
		assertThrows(Exception.class, () -> FhirUtils.encodeCxPatientId("123"));
	}

	@Test
	void mainPrintsAnEncodedId() {
		PrintStream out = System.out;
		// main writes to System.out, so its output is captured here, and the original stream is
		// restored in finally even if main throws.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			FhirUtils.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		II id = FhirUtils.parseResourceId(buf.toString(StandardCharsets.UTF_8).trim());
		assertEquals(List.of("1.3.6.1.4.1.21367.13.20.1000", "123"), List.of(id.getRoot(), id.getExtension()));
	}

	@Test
	void extractsResourcesAndMakesDocument() {
		Patient p = new Patient();
		p.addName().setFamily("Muster");
		Bundle bundle = new Bundle();
		bundle.addEntry().setResource(p);
		// An empty Patient still counts as a resource: two entries give two resources in entry
		// order.
		bundle.addEntry().setResource(new Patient());
		List<IBaseResource> resources = FhirUtils.extractResourcesFromBundle(bundle);
		assertEquals(2, resources.size());
		assertEquals(p, resources.get(0));

		Document doc = FhirUtils.toDocument(p);
		assertEquals("http://hl7.org/fhir", doc.getDocumentElement().getNamespaceURI());
		assertEquals("Patient", doc.getDocumentElement().getLocalName());
		// FHIR XML holds primitive values in a value attribute, so the family name is read from
		// that attribute.
		assertEquals("Muster", doc.getElementsByTagNameNS("http://hl7.org/fhir", "family").item(0).getAttributes().getNamedItem("value").getNodeValue());
	}
}
