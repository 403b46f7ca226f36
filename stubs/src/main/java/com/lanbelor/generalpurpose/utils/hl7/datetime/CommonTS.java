/*
 * Stand-in for the maker's general-purpose library (outside code, not part of this project):
 * the HL7 TS value YYYY[MM[DD[HH[MM[SS[.S[S[S[S]]]]]]]]][+/-ZZZZ].
 */
package com.lanbelor.generalpurpose.utils.hl7.datetime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonTS {

	private static final Pattern TS = Pattern.compile(
			"(\\d{4})(?:(\\d{2})(?:(\\d{2})(?:(\\d{2})(?:(\\d{2})(?:(\\d{2})(?:\\.(\\d{1,4}))?)?)?)?)?)?([+-]\\d{4})?");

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

	/** The time of an HL7 TS; without an offset the local time zone is used. */
	public static Date fromHl7TSFormat(String ts) throws DataTypeException {
		Matcher m = ts == null ? null : TS.matcher(ts.trim());
		if (m == null || !m.matches()) {
			throw new DataTypeException("Not an HL7 TS value: " + ts);
		}
		GregorianCalendar cal = new GregorianCalendar(m.group(8) != null
				? TimeZone.getTimeZone("GMT" + m.group(8).substring(0, 3) + ":" + m.group(8).substring(3))
				: TimeZone.getDefault());
		cal.clear();
		cal.setLenient(false);
		cal.set(Calendar.YEAR, Integer.parseInt(m.group(1)));
		cal.set(Calendar.MONTH, m.group(2) != null ? Integer.parseInt(m.group(2)) - 1 : 0);
		cal.set(Calendar.DAY_OF_MONTH, m.group(3) != null ? Integer.parseInt(m.group(3)) : 1);
		cal.set(Calendar.HOUR_OF_DAY, m.group(4) != null ? Integer.parseInt(m.group(4)) : 0);
		cal.set(Calendar.MINUTE, m.group(5) != null ? Integer.parseInt(m.group(5)) : 0);
		cal.set(Calendar.SECOND, m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);
		cal.set(Calendar.MILLISECOND, m.group(7) != null ? (int) Math.round(Double.parseDouble("0." + m.group(7)) * 1000) : 0);
		try {
			return cal.getTime();
		} catch (IllegalArgumentException e) {
			throw new DataTypeException("Invalid HL7 TS value: " + ts);
		}
	}
}
