/*
 * Checks ER7XPathConverter.convert, which turns an ER7ErrorLocation plus a message type constant
 * into an XPath inside the matching v3 message, and checks the line printed by its main method.
 * The expectations show how far a path gets: an unmapped part ends it early, and a null or empty
 * location gives null.
 */
package com.lanbelor.hl7v3.mapping.v2v3.segments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanbelor.hl7v3.mapping.v3v2.segments.ER7ErrorLocation;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class ER7XPathConverterTest {

	/**
	 * Null arguments leave parts unset, and the expected paths then drop that index. For example,
	 * PID with sequence 2 and repetition 1 gives subject[2] and name[1], while nulls give a bare
	 * subject and addr.
	 */
	private static ER7ErrorLocation location(String segment, Integer sequence, Integer field, Integer repetition, Integer component, Integer subComponent) {
		ER7ErrorLocation location = new ER7ErrorLocation();
		location.setSegmentID(segment);
		location.setSegmentSequence(sequence);
		location.setFieldPosition(field);
		location.setFieldRepetition(repetition);
		location.setComponentNumber(component);
		location.setSubComponentNumber(subComponent);
		return location;
	}

	@Test
	public void convertsLocationsOfEachMessageType() {
		assertEquals("/MCCI_IN000002UV01/sender/device/asAgent/representedOrganization/id/@root",
				ER7XPathConverter.convert(location("MSH", null, 4, null, 2, null), ER7XPathConverter.RECORD_ADDED));
		assertEquals("/PRPA_IN201310UV02/controlActProcess/queryByParameter/parameterList/patientIdentifier[1]/@root",
				ER7XPathConverter.convert(location("QPD", null, 3, 1, 4, 2), ER7XPathConverter.PIX_QUERY));
		assertEquals("/PRPA_IN201306UV02/controlActProcess/queryByParameter/parameterList/otherIDsScopingOrganization[2]/@root",
				ER7XPathConverter.convert(location("QPD", null, 8, 2, 2, null), ER7XPathConverter.PDQ_QUERY));
		assertEquals("/PRPA_IN201306UV02/controlActProcess/queryByParameter/initialQuantityCode",
				ER7XPathConverter.convert(location("RCP", null, 2, null, 2, null), ER7XPathConverter.PDQ_QUERY));
		assertEquals("/PRPA_IN201306UV02/controlActProcess/subject[2]/registrationEvent/subject1/patient/patientPerson/name[1]/given",
				ER7XPathConverter.convert(location("PID", 2, 5, 1, 2, null), ER7XPathConverter.PDQ_QUERY));
		assertEquals("/*/controlActProcess/subject/registrationEvent/subject1/patient/patientPerson/addr/postalCode",
				ER7XPathConverter.convert(location("PID", null, 11, null, 5, null), ER7XPathConverter.UNKNOWN_TYPE));
	}

	@Test
	public void unmappedPartsStopThePath() {
		assertNull(ER7XPathConverter.convert(null, ER7XPathConverter.PIX_QUERY));
		assertNull(ER7XPathConverter.convert(new ER7ErrorLocation(), ER7XPathConverter.PIX_QUERY));
		// Component 1 of QPD-3 has no mapping, so the path stops at parameterList; EVN has none at
		// all and leaves only the root.
		assertEquals("/PRPA_IN201306UV02/controlActProcess/queryByParameter/parameterList",
				ER7XPathConverter.convert(location("QPD", null, 3, 1, 1, null), ER7XPathConverter.PDQ_QUERY));
		assertEquals("/PRPA_IN201310UV02", ER7XPathConverter.convert(location("EVN", null, 2, null, null, null), ER7XPathConverter.PIX_QUERY));
	}

	@Test
	public void mainPrintsAConversion() {
		// main's output is captured by swapping System.out, which is restored in finally even if
		// main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			ER7XPathConverter.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("/*/controlActProcess/subject[4]/registrationEvent/subject1/patient/id[2]", printed.toString().trim());
	}
}
