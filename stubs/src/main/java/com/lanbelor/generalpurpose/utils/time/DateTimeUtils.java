/*
 * Stand-in for the maker's general purpose utilities (outside code): time stamps for log texts.
 */
package com.lanbelor.generalpurpose.utils.time;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class DateTimeUtils {
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	private DateTimeUtils() {
	}

	/** The current local time as yyyy-MM-dd HH:mm:ss.SSS. */
	public static String currentTime() {
		return LocalDateTime.now().format(FORMAT);
	}
}
