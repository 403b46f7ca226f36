package com.lanbelor.hl7v3.mapping.v2v3.datatype;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.II;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads HL7 v2 identifiers (CX, XCN) as HL7 v3 instance identifiers: the id number becomes the
 * extension, the assigning authority's universal id (or else its namespace id) the root.
 */
public class IdentifierExtractor {

	/**
	 * @return the identifiers of every repetition of a CX field (empty ones skipped)
	 */
	public static <T extends II> List<T> extractIds(Segment seg, int field, Class<T> type) throws HL7Exception {
		List<T> ret = new ArrayList<>();
		for (int rep = 0; rep < seg.getField(field).length; rep++)
			CommandUtils.addIfNotNull(ret, extractId(seg, field, rep, type));
		return ret;
	}

	/**
	 * @return the identifier of one repetition of a CX field, or null if it has no id number
	 */
	public static <T extends II> T extractId(Segment seg, int field, int rep, Class<T> type) throws HL7Exception {
		return create(seg, field, rep, 1, 4, type);
	}

	/**
	 * @return the identifier of one repetition of an XCN field, or null if it has no id number
	 */
	public static <T extends II> T extractXPNId(Segment seg, int field, int rep, Class<T> type) throws HL7Exception {
		return create(seg, field, rep, 1, 9, type);
	}

	private static <T extends II> T create(Segment seg, int field, int rep, int idComponent, int authorityComponent, Class<T> type) throws HL7Exception {
		String extension = Terser.get(seg, field, rep, idComponent, 1);
		if (extension == null)
			return null;
		String namespace = Terser.get(seg, field, rep, authorityComponent, 1);
		String universalId = Terser.get(seg, field, rep, authorityComponent, 2);
		return IdentifierCreator.createIdentifier(universalId != null ? universalId : namespace, extension, namespace, type);
	}
}
