package com.lanbelor.hl7v3.mapping;

import java.util.List;

/**
 * Checks shared by the mappers and converters.
 */
public class MappingUtils {

	/**
	 * @throws MappingException if any of the objects is null
	 */
	public static void requireNonNull(List<?> objects) throws MappingException {
		for (int i = 0; i < objects.size(); i++) {
			if (objects.get(i) == null)
				throw new MappingException("Argument " + (i + 1) + " of the mapping is null");
		}
	}
}
