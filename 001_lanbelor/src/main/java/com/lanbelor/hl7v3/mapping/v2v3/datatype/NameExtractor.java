package com.lanbelor.hl7v3.mapping.v2v3.datatype;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.util.JaxbTree;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.EnFamily;
import com.lanbelor.hl7v3.ws.common.EnGiven;
import com.lanbelor.hl7v3.ws.common.EnPrefix;
import com.lanbelor.hl7v3.ws.common.EnSuffix;
import com.lanbelor.hl7v3.ws.common.ON;
import com.lanbelor.hl7v3.ws.common.ObjectFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads HL7 v2 names (XPN, XCN, XON) as HL7 v3 names.
 */
public class NameExtractor {

	private static final ObjectFactory FACTORY = new ObjectFactory();

	/** XPN-7 name type to HL7 v3 name use */
	private static final Map<String, String> NAME_USE = new HashMap<>();

	static {
		NAME_USE.put("L", "L");
		NAME_USE.put("A", "P");
		NAME_USE.put("D", "C");
		NAME_USE.put("M", "BR");
		NAME_USE.put("B", "BR");
		NAME_USE.put("C", "L");
		NAME_USE.put("I", "L");
		NAME_USE.put("S", "P");
	}

	/**
	 * Reads every repetition of an XPN field (family 1, given 2, further given 3, suffix 4,
	 * prefix 5, degree 6, type 7).
	 * @param acDegreeAsSuffix true to map the degree as an academic (AC) name part: a prefix when it
	 *                         is one of acDegreePrefixes, else a suffix; false to map it as a plain
	 *                         suffix
	 */
	public static <T extends EN> List<T> extractPatientNames(Segment seg, int field, boolean acDegreeAsSuffix,
			List<String> acDegreePrefixes, Class<T> type) throws HL7Exception {
		List<T> ret = new ArrayList<>();
		for (int rep = 0; rep < seg.getField(field).length; rep++) {
			T name = createName(seg, field, rep, 1, acDegreeAsSuffix, acDegreePrefixes, type);
			if (name != null)
				ret.add(name);
		}
		return ret;
	}

	/**
	 * Reads one repetition of an XCN field (family 2, given 3, further given 4, suffix 5, prefix 6,
	 * degree 7, type 10).
	 */
	public static EN extractXPNName(Segment seg, int field, int rep, boolean acDegreeAsSuffix, List<String> acDegreePrefixes)
			throws HL7Exception {
		return createName(seg, field, rep, 2, acDegreeAsSuffix, acDegreePrefixes, EN.class);
	}

	/**
	 * @return the organization names (XON-1) of every repetition of the field
	 */
	public static List<ON> extractOrganizationNames(Segment seg, int field) throws HL7Exception {
		List<ON> ret = new ArrayList<>();
		for (int rep = 0; rep < seg.getField(field).length; rep++) {
			String value = Terser.get(seg, field, rep, 1, 1);
			if (value != null) {
				ON name = new ON();
				name.getContent().add(value);
				ret.add(name);
			}
		}
		return ret;
	}

	private static <T extends EN> T createName(Segment seg, int field, int rep, int family, boolean acDegreeAsSuffix,
			List<String> acDegreePrefixes, Class<T> type) throws HL7Exception {
		T name = JaxbTree.create(type);
		String degree = Terser.get(seg, field, rep, family + 5, 1);
		boolean degreeAsPrefix = degree != null && acDegreeAsSuffix && acDegreePrefixes != null && acDegreePrefixes.contains(degree);
		addPrefix(name, Terser.get(seg, field, rep, family + 4, 1), null);
		if (degreeAsPrefix)
			addPrefix(name, degree, "AC");
		addGiven(name, Terser.get(seg, field, rep, family + 1, 1));
		addGiven(name, Terser.get(seg, field, rep, family + 2, 1));
		String familyName = Terser.get(seg, field, rep, family, 1);
		if (familyName != null) {
			EnFamily part = new EnFamily();
			part.setValue(familyName);
			name.getContent().add(FACTORY.createENFamily(part));
		}
		addSuffix(name, Terser.get(seg, field, rep, family + 3, 1), null);
		if (degree != null && !degreeAsPrefix)
			addSuffix(name, degree, acDegreeAsSuffix ? "AC" : null);
		if (name.getContent().isEmpty())
			return null;
		String use = NAME_USE.get(Terser.get(seg, field, rep, family == 1 ? 7 : 10, 1));
		if (use != null)
			name.getUse().add(use);
		return name;
	}

	private static void addGiven(EN name, String value) {
		if (value != null) {
			EnGiven part = new EnGiven();
			part.setValue(value);
			name.getContent().add(FACTORY.createENGiven(part));
		}
	}

	private static void addPrefix(EN name, String value, String qualifier) {
		if (value != null) {
			EnPrefix part = new EnPrefix();
			part.setValue(value);
			if (qualifier != null)
				part.getQualifier().add(qualifier);
			name.getContent().add(FACTORY.createENPrefix(part));
		}
	}

	private static void addSuffix(EN name, String value, String qualifier) {
		if (value != null) {
			EnSuffix part = new EnSuffix();
			part.setValue(value);
			if (qualifier != null)
				part.getQualifier().add(qualifier);
			name.getContent().add(FACTORY.createENSuffix(part));
		}
	}
}
