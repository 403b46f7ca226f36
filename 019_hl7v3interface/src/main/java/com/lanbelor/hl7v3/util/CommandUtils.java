package com.lanbelor.hl7v3.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Small helpers shared by the creators and the handlers.
 */
public class CommandUtils {

	/**
	 * Adds the value to the list unless the value is null.
	 */
	public static <T> void addIfNotNull(List<T> list, T value) {
		if (value != null)
			list.add(value);
	}

	/**
	 * @return the current time as a log timestamp (yyyy-MM-dd HH:mm:ss.SSS)
	 */
	public static String currentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	/**
	 * @return the current time as an HL7 timestamp (yyyyMMddHHmmss)
	 */
	public static String currentHL7Time() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
