package com.lanbelor.fhir.mapping;

import ca.uhn.fhir.model.primitive.DateDt;

import com.lanbelor.hl7v3.ws.common.II;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hl7.fhir.r4.model.Identifier;

/**
 * Converts HL7 v3 data type values to FHIR ones and back.
 */
public class DataTypeConverter {

	/** HL7 TS: YYYY[MM[DD[HH[MM[SS[.S[S[S[S]]]]]]]]][+/-ZZZZ] */
	private static final Pattern HL7_TS = Pattern.compile("(\\d{4})(\\d{2})?(\\d{2})?(\\d{2})?(\\d{2})?(\\d{2})?(?:\\.(\\d{1,4}))?([+-]\\d{4})?");

	/**
	 * @param hl7Ts an HL7 TS value
	 * @return a DSTU2 date with the precision of the value (at most a day), or null for a null or
	 *         empty value
	 */
	public static DateDt convertDate(String hl7Ts) {
		Matcher m = parse(hl7Ts);
		if (m == null) {
			return null;
		}
		String date = m.group(1);
		if (m.group(2) != null) {
			date += "-" + m.group(2);
			if (m.group(3) != null) {
				date += "-" + m.group(3);
			}
		}
		return new DateDt(date);
	}

	/**
	 * @param hl7Ts an HL7 TS value; missing parts count from the start of the period, a value
	 *              without a zone is local time
	 * @return the point in time, or null for a null or empty value
	 */
	public static Date convertHL7Date(String hl7Ts) {
		Matcher m = parse(hl7Ts);
		if (m == null) {
			return null;
		}
		String fraction = m.group(7) == null ? "0" : (m.group(7) + "000").substring(0, 3);
		LocalDateTime time = LocalDateTime.of(Integer.parseInt(m.group(1)), part(m.group(2), 1), part(m.group(3), 1),
				part(m.group(4), 0), part(m.group(5), 0), part(m.group(6), 0), Integer.parseInt(fraction) * 1000000);
		ZoneId zone = m.group(8) == null ? ZoneId.systemDefault() : ZoneOffset.of(m.group(8));
		return Date.from(time.atZone(zone).toInstant());
	}

	/**
	 * @param identifier an R4 identifier; its system loses a "urn:oid:" prefix and becomes the
	 *                   root, its value the extension
	 * @return the v3 identifier, or null when there is no identifier or it has neither system nor
	 *         value
	 */
	public static II convertIdentifier(Identifier identifier) {
		if (identifier == null || (!identifier.hasSystem() && !identifier.hasValue())) {
			return null;
		}
		II ret = new II();
		ret.setRoot(identifier.hasSystem() ? identifier.getSystem().replace("urn:oid:", "") : null);
		ret.setExtension(identifier.getValue());
		return ret;
	}

	private static Matcher parse(String hl7Ts) {
		if (hl7Ts == null || hl7Ts.trim().isEmpty()) {
			return null;
		}
		Matcher m = HL7_TS.matcher(hl7Ts.trim());
		if (!m.matches()) {
			throw new IllegalArgumentException("Not an HL7 TS value: " + hl7Ts);
		}
		return m;
	}

	private static int part(String value, int missing) {
		return value == null ? missing : Integer.parseInt(value);
	}
}
