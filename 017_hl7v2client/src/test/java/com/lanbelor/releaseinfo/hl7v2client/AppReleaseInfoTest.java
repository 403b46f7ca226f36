/*
 * Runs AppReleaseInfo.main with -t and checks the printed release values.
 */
package com.lanbelor.releaseinfo.hl7v2client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class AppReleaseInfoTest {

	@Test
	void mainWithTPrintsTheReleaseValues() throws Exception {
		// System.out is swapped for a UTF-8 capture and restored in finally, so later tests print
		// normally even when main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true, "UTF-8"));
		try {
			AppReleaseInfo.main(new String[] {"-t"});
		} finally {
			System.setOut(out);
		}
		// Decoded with the same charset the PrintStream wrote.
		String text = captured.toString("UTF-8");
		assertTrue(text.contains("project: HL7V2Client"), text);
		assertTrue(text.contains("version: 6.0.0"), text);
		assertTrue(text.contains("buildNumber: 1359"), text);
		assertTrue(text.contains("home: http://www.example-software.example"), text);
	}
}
