/*
 * Writes HL7v3 TEL values into repeating HL7v2 telecom fields of a segment through HAPI's Terser,
 * keeping only values with a tel: or mailto: scheme and stripping that prefix. The setTelecoms
 * overloads sort values into phone and e-mail lists, then walk them by position so that the i-th
 * phone and the i-th e-mail share repetition i of the target field. setPhone decides which TEL
 * components carry the number and tags each phone repetition PRN and PH; setEmail writes component
 * 4 only.
 */
package com.lanbelor.hl7v3.mapping.v3v2.datatype;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.ws.common.TEL;

import java.util.ArrayList;
import java.util.List;

public class TelecomSetter {
	public static void setTelecoms(Segment seg, int telecomIndex, List<TEL> telecoms, boolean splitTelecomFields, boolean useUnformattedTelephoneNumber) throws HL7Exception {
		// Separate the telecoms into phone numbers ("tel:") and e-mail
		// addresses ("mailto:"); other values are ignored.
		List<String> phoneTelecoms = new ArrayList<String>();
		List<String> emailTelecoms = new ArrayList<String>();
		
		// The telecoms list must not be null; entries whose value is null are skipped.
		for(TEL tel: telecoms) {
			if(tel.getValue() != null) {
				if(tel.getValue().startsWith("tel:")) {
					phoneTelecoms.add(tel.getValue().substring(4, tel.getValue().length()));
				} else if(tel.getValue().startsWith("mailto:")) {
					emailTelecoms.add(tel.getValue().substring(7, tel.getValue().length()));
				}
			}
		}

		// The loop runs to the length of the longer list. For example, two phones and one e-mail
		// fill repetition 0 with a phone and the e-mail, and repetition 1 with a phone only.
		int max = Math.max(phoneTelecoms.size(), emailTelecoms.size());
		for(int i=0; i<max; i++) {
			if(phoneTelecoms.size() > i) {
				setPhone(seg, telecomIndex, i, phoneTelecoms.get(i), splitTelecomFields, useUnformattedTelephoneNumber);
			}
			if(emailTelecoms.size() > i) {
				setEmail(seg, telecomIndex, i, emailTelecoms.get(i));
			}
		}
	}

	public static void setTelecoms(Segment seg, int homeTelecomIndex, int businessTelecomIndex, List<TEL> telecoms, boolean splitTelecomFields, boolean useUnformattedTelephoneNumber) throws HL7Exception {
		// Telecoms with a home use code (H, HP, HV) or without any use code
		// are treated as home phone numbers and e-mail addresses.
		List<String> homePhone = new ArrayList<String>();
		List<String> homeEmail = new ArrayList<String>();

		// Telecoms with a work, public or direct use code (WP, PUB, DIR)
		// are treated as business phone numbers and e-mail addresses.
		List<String> businessPhone = new ArrayList<String>();
		List<String> businessEmail = new ArrayList<String>();
		
		for(TEL tel: telecoms) {
			// A use list with several codes can match both tests below, so a value with use codes
			// H and WP is written to both the home and the business field.
			if(tel.getUse() != null && tel.getUse().size() > 0) {
				if(tel.getUse().contains("H") || tel.getUse().contains("HP") || tel.getUse().contains("HV")) {
					if(tel.getValue() != null) {
						if(tel.getValue().startsWith("tel:")) {
							homePhone.add(tel.getValue().substring(4, tel.getValue().length()));
						} else if(tel.getValue().startsWith("mailto:")) {
							homeEmail.add(tel.getValue().substring(7, tel.getValue().length()));
						}
					}
				}
				if(tel.getUse().contains("WP") || tel.getUse().contains("PUB") || tel.getUse().contains("DIR")) {
					if(tel.getValue() != null) {
						if(tel.getValue().startsWith("tel:")) {
							businessPhone.add(tel.getValue().substring(4, tel.getValue().length()));
						} else if(tel.getValue().startsWith("mailto:")) {
							businessEmail.add(tel.getValue().substring(7, tel.getValue().length()));
						}
					}
				}
			} else {
				if(tel.getValue() != null) {
					if(tel.getValue().startsWith("tel:")) {
						homePhone.add(tel.getValue().substring(4, tel.getValue().length()));
					} else if(tel.getValue().startsWith("mailto:")) {
						homeEmail.add(tel.getValue().substring(7, tel.getValue().length()));
					}
				}
			}
		}

		// The home and business fields number their repetitions independently, and each starts at
		// 0.
		int max = Math.max(homePhone.size(), homeEmail.size());
		for(int i=0; i<max; i++) {
			if(homePhone.size() > i) {
				setPhone(seg, homeTelecomIndex, i, homePhone.get(i), splitTelecomFields, useUnformattedTelephoneNumber);
			}
			if(homeEmail.size() > i) {
				setEmail(seg, homeTelecomIndex, i, homeEmail.get(i));
			}
		}

		max = Math.max(businessPhone.size(), businessEmail.size());
		for(int i=0; i<max; i++) {
			if(businessPhone.size() > i) {
				setPhone(seg, businessTelecomIndex, i, businessPhone.get(i), splitTelecomFields, useUnformattedTelephoneNumber);
			}
			if(businessEmail.size() > i) {
				setEmail(seg, businessTelecomIndex, i, businessEmail.get(i));
			}
		}
	}
	
	public static void setPhone(Segment seg, int telecomIndex, int repetition, String phoneValue, boolean splitTelecomFields, boolean useUnformattedTelephoneNumber) throws HL7Exception {
		// Null or blank numbers write nothing, not even the PRN and PH codes.
		if(phoneValue != null && phoneValue.trim().length() > 0) {
			// The unformatted flag takes precedence over splitting: the whole value goes to
			// component 12.
			if(useUnformattedTelephoneNumber) {
				Terser.set(seg, telecomIndex, repetition, /* TEL-12 */ 12, 1, phoneValue);
			} else if(splitTelecomFields && phoneValue.contains("-")) {
				// String.split drops trailing empty tokens, so "555-" yields one token.
				// "1-212-5551234" yields three: 1 goes to component 5, 212 to component 6 and
				// 5551234 to component 7. Tokens after the third are not written.
				String[] tokens = phoneValue.split("-");
				if(tokens.length == 1) {
					// local number
					Terser.set(seg, telecomIndex, repetition, /* TEL-7 */ 7, 1, tokens[0]);
				} else if(tokens.length == 2) {
					// area code, local number
					Terser.set(seg, telecomIndex, repetition, /* TEL-6 */ 6, 1, tokens[0]);
					Terser.set(seg, telecomIndex, repetition, /* TEL-7 */ 7, 1, tokens[1]);
				} else {
					// country code, area code, local number
					Terser.set(seg, telecomIndex, repetition, /* TEL-5 */ 5, 1, tokens[0]);
					Terser.set(seg, telecomIndex, repetition, /* TEL-6 */ 6, 1, tokens[1]);
					Terser.set(seg, telecomIndex, repetition, /* TEL-7 */ 7, 1, tokens[2]);
				}
			} else {
				// Reached when splitting is off or the value has no hyphen; the value goes
				// unchanged into component 1.
				Terser.set(seg, telecomIndex, repetition, /* TEL-1 */ 1, 1, phoneValue);
			}
			Terser.set(seg, telecomIndex, repetition, /* TEL-2 */ 2, 1, "PRN");
			Terser.set(seg, telecomIndex, repetition, /* TEL-3 */ 3, 1, "PH");
		}
	}
	
	/**
	 * Unlike setPhone, this writes no use or equipment codes and does not skip blank values.
	 */
	public static void setEmail(Segment seg, int telecomIndex, int repetition, String emailValue) throws HL7Exception {
		Terser.set(seg, telecomIndex, repetition, /* TEL-4 */ 4, 1, emailValue);
	}
}
