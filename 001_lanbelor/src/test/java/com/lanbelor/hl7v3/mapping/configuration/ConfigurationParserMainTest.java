/*
 * Checks that ConfigurationParser.main, run with no arguments, reads Organization.xml from the
 * working directory and prints the first organization name with its suffix text joined in, giving
 * "Clinic AG" rather than the second name.
 */
package com.lanbelor.hl7v3.mapping.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

public class ConfigurationParserMainTest {

	@Test
	public void mainPrintsTheFirstNameOfOrganizationXml() throws Exception {
		Path file = Path.of("Organization.xml");
		Files.writeString(file, "<Organization xmlns=\"urn:hl7-org:v3\" classCode=\"ORG\" determinerCode=\"INSTANCE\">"
				+ "<id root=\"1.2.3\"/><name>Clinic <suffix>AG</suffix></name><name>Other</name></Organization>");
		// System.out is swapped for a buffer and restored in finally, and the temporary file is
		// deleted there too, even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			ConfigurationParser.main(new String[0]);
		} finally {
			System.setOut(out);
			Files.delete(file);
		}
		assertEquals("Clinic AG", printed.toString().trim());
	}
}
