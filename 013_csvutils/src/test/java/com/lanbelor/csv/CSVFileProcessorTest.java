/*
 * Checks CSVFileProcessor on small files written to a JUnit temporary directory: row filtering
 * with required and unique columns, and refusal of a header that lacks a required column.
 */
package com.lanbelor.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSVFileProcessorTest {

	@TempDir
	Path dir;

	@Test
	void handsOnValidRowsAndReportsBlankAndDuplicateKeys() throws Exception {
		Path f = dir.resolve("a.csv");
		// With KVNR required and unique: Müller/A1 is handed on, X;Y; gives the empty error, the
		// blank line is skipped, Z;W;A1 repeats A1 and gives the not-unique error, and K/B2 is
		// handed on. The file is written and read as ISO-8859-1 so the umlauts survive.
		Files.write(f, ("Name;Vorname;KVNR\nMüller;Jörg;A1\nX;Y;\n\nZ;W;A1\nK;L;B2\n").getBytes(StandardCharsets.ISO_8859_1));
		List<String> names = new ArrayList<>();
		List<Exception> errors = CSVFileProcessor.process(f, StandardCharsets.ISO_8859_1, ';', r -> names.add(r.get("Name") + "/" + r.get("KVNR")),
				List.of("KVNR"), List.of("KVNR"));
		assertEquals(List.of("Müller/A1", "K/B2"), names);
		assertEquals(2, errors.size());
		assertTrue(errors.get(0).getMessage().contains("empty"), errors.get(0).getMessage());
		assertTrue(errors.get(1).getMessage().contains("not unique"), errors.get(1).getMessage());
	}

	@Test
	void missingColumnInHeaderGivesOneErrorAndNoRows() throws Exception {
		Path f = dir.resolve("b.csv");
		Files.writeString(f, "Name,Vorname\nA,B\n");
		// The consumer throws an Error, which the processor's catch of Exception does not swallow,
		// so any row handed on fails the test.
		List<Exception> errors = CSVFileProcessor.process(f, StandardCharsets.UTF_8, ',', r -> {
			throw new AssertionError("no row expected");
		}, List.of("KVNR"), List.of());
		assertEquals(1, errors.size());
	}
}
