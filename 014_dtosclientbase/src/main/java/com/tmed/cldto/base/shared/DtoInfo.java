package com.tmed.cldto.base.shared;

import java.util.Arrays;
import java.util.List;

/** The definition of a DTO: its name and its field names, each with a fixed index. */
public class DtoInfo {

	private final String name;
	private final List<String> fieldDefs;

	public DtoInfo(String name, String... fieldDefs) {
		this.name = name;
		this.fieldDefs = Arrays.asList(fieldDefs);
	}

	/** The index of the named field; a name the DTO does not define is an error. */
	public int getFieldDefIndex(String fieldName) {
		int i = fieldDefs.indexOf(fieldName);
		if (i < 0)
			throw new IllegalArgumentException("DTO " + name + " has no field " + fieldName + " (fields: " + fieldDefs + ")");
		return i;
	}
}
