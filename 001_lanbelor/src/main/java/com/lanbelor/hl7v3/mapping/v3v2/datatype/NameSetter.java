package com.lanbelor.hl7v3.mapping.v3v2.datatype;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.ENXP;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.JAXBElement;

/**
 * Writes HL7v3 names into v2 XPN and XON fields.
 */
public class NameSetter {

	/**
	 * Writes the names into the repetitions of an XPN field, starting at repetition 0.
	 */
	public static void setNames(Segment seg, int field, List<? extends EN> names) throws HL7Exception {
		int rep = 0;
		if(names != null) {
			for(EN name: names) {
				if(name != null) {
					setName(seg, field, rep, name);
					rep++;
				}
			}
		}
	}

	/**
	 * XPN-1 family, XPN-2 first given name, XPN-3 further given names (blank separated), XPN-4 suffix, XPN-5
	 * prefix and XPN-6 the prefixes and suffixes qualified "AC" (academic degree). A name without parts goes whole
	 * into XPN-1.
	 */
	public static void setName(Segment seg, int field, int repetition, EN name) throws HL7Exception {
		setName(seg, field, repetition, 1, name);
	}

	/**
	 * As setName, with the XPN-1 part written into the given component and the others after it (2 for XCN).
	 */
	public static void setName(Segment seg, int field, int repetition, int firstComponent, EN name) throws HL7Exception {
		String family = null, given = null, middle = null, prefix = null, suffix = null, degree = null;
		for(Serializable part: name.getContent()) {
			if(part instanceof JAXBElement && ((JAXBElement<?>) part).getValue() instanceof ENXP) {
				ENXP value = (ENXP) ((JAXBElement<?>) part).getValue();
				String text = value.getValue();
				String type = ((JAXBElement<?>) part).getName().getLocalPart();
				if(text == null || text.trim().length() == 0)
					continue;
				if(("prefix".equals(type) || "suffix".equals(type)) && value.getQualifier().contains("AC"))
					degree = join(degree, text);
				else if("family".equals(type))
					family = join(family, text);
				else if("given".equals(type)) {
					if(given == null)
						given = text;
					else
						middle = join(middle, text);
				}
				else if("prefix".equals(type))
					prefix = join(prefix, text);
				else if("suffix".equals(type))
					suffix = join(suffix, text);
			}
		}
		if(family == null && given == null)
			family = getText(name);
		Terser.set(seg, field, repetition, firstComponent, 1, family);
		Terser.set(seg, field, repetition, firstComponent + 1, 1, given);
		Terser.set(seg, field, repetition, firstComponent + 2, 1, middle);
		Terser.set(seg, field, repetition, firstComponent + 3, 1, suffix);
		Terser.set(seg, field, repetition, firstComponent + 4, 1, prefix);
		Terser.set(seg, field, repetition, firstComponent + 5, 1, degree);
	}

	/**
	 * Writes the whole text of each name into XON-1 of the repetitions of an XON field.
	 */
	public static void setOrganizationNames(Segment seg, int field, List<? extends EN> names) throws HL7Exception {
		int rep = 0;
		if(names != null) {
			for(EN name: names) {
				String text = name == null ? null : getText(name);
				if(text != null) {
					Terser.set(seg, field, rep, 1, 1, text);
					rep++;
				}
			}
		}
	}

	/**
	 * @return the text of the name and its parts, blank separated, or null when it has none
	 */
	public static String getText(EN name) {
		String ret = null;
		for(Serializable part: name.getContent()) {
			String text = null;
			if(part instanceof String)
				text = ((String) part).trim();
			else if(part instanceof JAXBElement && ((JAXBElement<?>) part).getValue() instanceof ENXP)
				text = ((ENXP) ((JAXBElement<?>) part).getValue()).getValue();
			if(text != null && text.trim().length() > 0)
				ret = join(ret, text.trim());
		}
		return ret;
	}

	private static String join(String first, String second) {
		return first == null ? second : first + " " + second;
	}
}
