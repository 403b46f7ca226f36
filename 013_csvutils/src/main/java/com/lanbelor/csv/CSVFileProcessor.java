package com.lanbelor.csv;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Reads a CSV file whose first row names the columns and hands each valid row on. A row with a
 * blank required column, or a value already seen in a unique column, is not handed on: it gives one
 * exception in the returned list instead.
 */
public class CSVFileProcessor {

	public static List<Exception> process(Path file, Charset charset, char separator, Consumer<CSVRecord> consumer,
			List<String> requiredColumns, List<String> uniqueColumns) throws IOException {
		List<Exception> errors = new ArrayList<>();
		CSVFormat format = CSVFormat.RFC4180.builder().setHeader().setSkipHeaderRecord(true).setDelimiter(separator)
				.setIgnoreEmptyLines(true).get();
		try (Reader reader = Files.newBufferedReader(file, charset); CSVParser parser = CSVParser.parse(reader, format)) {
			List<String> missing = new ArrayList<>(requiredColumns);
			missing.addAll(uniqueColumns);
			missing.removeAll(parser.getHeaderNames());
			if (!missing.isEmpty()) {
				errors.add(new IllegalArgumentException(file + ": no column " + missing + " in the header row"));
				return errors;
			}
			Map<String, Set<String>> seen = new HashMap<>();
			uniqueColumns.forEach(c -> seen.put(c, new HashSet<>()));
			for (CSVRecord record : parser) {
				try {
					for (String column : requiredColumns) {
						if (!record.isSet(column) || record.get(column).trim().isEmpty())
							throw new IllegalArgumentException(file + " line " + parser.getCurrentLineNumber() + ": column " + column + " is empty");
					}
					for (String column : uniqueColumns) {
						String value = record.isSet(column) ? record.get(column) : "";
						if (seen.get(column).contains(value))
							throw new IllegalArgumentException(file + " line " + parser.getCurrentLineNumber() + ": value '" + value + "' of column " + column + " is not unique");
					}
					uniqueColumns.forEach(c -> seen.get(c).add(record.isSet(c) ? record.get(c) : ""));
					consumer.accept(record);
				} catch (Exception e) {
					errors.add(e);
				}
			}
		}
		return errors;
	}
}
