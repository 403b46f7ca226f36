/*
 * Turns each repetition of an XTN field into a TEL value with a fixed use: H for home or WP for
 * business. The two public entry points share one loop. An email address in component 4 wins over
 * any phone number. Otherwise the phone comes from one of three component choices picked by two
 * flags, and a repetition with neither an email nor a phone yields no TEL.
 */
package com.lanbelor.hl7v3.mapping.v2v3.datatype;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.ws.common.TEL;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads HL7 v2 telecoms (XTN) as HL7 v3 TEL values ("tel:" or "mailto:"), the reverse of
 * v3v2.datatype.TelecomSetter.
 */
public class TelecomExtractor {

	public static List<TEL> extractHomeTelecom(Segment seg, int field, boolean useMultipleFields,
			boolean useUnformattedTelephoneNumber) throws HL7Exception {
		return extract(seg, field, "H", useMultipleFields, useUnformattedTelephoneNumber);
	}

	public static List<TEL> extractBusinessTelecom(Segment seg, int field, boolean useMultipleFields,
			boolean useUnformattedTelephoneNumber) throws HL7Exception {
		return extract(seg, field, "WP", useMultipleFields, useUnformattedTelephoneNumber);
	}

	private static List<TEL> extract(Segment seg, int field, String use, boolean useMultipleFields,
			boolean useUnformattedTelephoneNumber) throws HL7Exception {
		List<TEL> ret = new ArrayList<>();
		for (int rep = 0; rep < seg.getField(field).length; rep++) {
			String value = null;
			// Component 4 is checked first, so a repetition holding both an email and a phone
			// yields only the mailto value.
			String email = Terser.get(seg, field, rep, 4, 1);
			if (email != null) {
				value = "mailto:" + email;
			}
			else {
				String phone;
				if (useUnformattedTelephoneNumber)
					phone = Terser.get(seg, field, rep, 12, 1);
				else if (useMultipleFields)
					phone = join(Terser.get(seg, field, rep, 5, 1), Terser.get(seg, field, rep, 6, 1), Terser.get(seg, field, rep, 7, 1));
				else
					phone = Terser.get(seg, field, rep, 1, 1);
				if (phone != null)
					value = "tel:" + phone;
			}
			if (value != null) {
				TEL tel = new TEL();
				tel.setValue(value);
				tel.getUse().add(use);
				ret.add(tel);
			}
		}
		return ret;
	}

	/**
	 * Joins the non-null parts with hyphens, e.g. 555, null, 1234 gives 555-1234; all parts null
	 * gives null rather than an empty string.
	 */
	private static String join(String... parts) {
		StringBuilder ret = new StringBuilder();
		for (String part : parts) {
			if (part != null) {
				if (ret.length() > 0)
					ret.append('-');
				ret.append(part);
			}
		}
		return ret.length() == 0 ? null : ret.toString();
	}
}
