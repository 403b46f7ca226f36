/*
 * Stand-in for the maker's general-purpose library (outside code, not part of this project):
 * the HL7 TS value YYYY[MM[DD[HH[MM[SS[.S[S[S[S]]]]]]]]][+/-ZZZZ].
 */
package com.lanbelor.generalpurpose.utils.hl7.datetime;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

public class CommonTS {

	private static final Pattern TS = Pattern.compile("\\d{4}(\\d{2}(\\d{2}(\\d{2}(\\d{2}(\\d{2}(\\.\\d{1,4})?)?)?)?)?)?([+-]\\d{4})?");

	private String value;

	public CommonTS() {
	}

	public CommonTS(String value) throws DataTypeException {
		if (value == null || !TS.matcher(value).matches())
			throw new DataTypeException("Not an HL7 TS value: " + value);
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/** The date part of the value (as many of YYYYMMDD as the value holds). */
	public String getDateValue() {
		if (value == null)
			return null;
		String digits = value.split("[.+-]")[0];
		return digits.substring(0, Math.min(8, digits.length()));
	}

	/** Sets the value to the calendar's date, day precision (YYYYMMDD). */
	public void setDatePrecision(GregorianCalendar calendar) throws DataTypeException {
		if (calendar == null)
			throw new DataTypeException("No date given");
		value = format("yyyyMMdd", calendar);
	}

	/** The calendar as an HL7 TS with milliseconds and zone offset. */
	public static String toHl7TSFormat(GregorianCalendar calendar) {
		return format("yyyyMMddHHmmss.SSSZ", calendar);
	}

	private static String format(String pattern, GregorianCalendar calendar) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(calendar.getTimeZone());
		return f.format(calendar.getTime());
	}
}
