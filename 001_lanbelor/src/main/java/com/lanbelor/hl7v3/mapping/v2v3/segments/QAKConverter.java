/*
 * The two public overloads take a QAK segment and one of two response creators. Private helpers
 * read QAK-2, QAK-1 and QAK-4 to QAK-6, and a single setQueryAck call passes them all on. A null
 * segment or a null creator makes either call do nothing. Read failures and counts that are not
 * numbers are rethrown as MappingException.
 */
package com.lanbelor.hl7v3.mapping.v2v3.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.messages.creators.FindCandidatesResponseCreator;
import com.lanbelor.hl7v3.messages.creators.GetIdentifiersResponseCreator;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;

/**
 * Maps a QAK segment to the query acknowledgement of an HL7 v3 query response: query id from QAK-1
 * (under the query root), response code QAK-2, hit counts QAK-4 (total), QAK-5 (this payload) and
 * QAK-6 (remaining).
 */
public class QAKConverter {

	public static void convertQAK(Segment qak, GetIdentifiersResponseCreator creator, String queryRoot) throws MappingException {
		if (qak == null || creator == null)
			return;
		try {
			// Arguments are evaluated left to right, so a bad QAK-4 throws before QAK-5 and QAK-6
			// are read, and setQueryAck is then never called.
			creator.setQueryAck(code(qak), queryId(qak, queryRoot), count(qak, 4), count(qak, 5), count(qak, 6));
		}
		catch (HL7Exception | NumberFormatException e) {
			throw new MappingException(e);
		}
	}

	public static void convertQAK(Segment qak, FindCandidatesResponseCreator creator, String queryRoot) throws MappingException {
		if (qak == null || creator == null)
			return;
		try {
			creator.setQueryAck(code(qak), queryId(qak, queryRoot), count(qak, 4), count(qak, 5), count(qak, 6));
		}
		catch (HL7Exception | NumberFormatException e) {
			throw new MappingException(e);
		}
	}

	private static CS code(Segment qak) throws HL7Exception {
		// Only the first component of QAK-2 is used, and CodeCreator wraps it as a CS.
		return CodeCreator.createCode(Terser.get(qak, 2, 0, 1, 1), CS.class);
	}

	private static II queryId(Segment qak, String queryRoot) throws HL7Exception {
		return IdentifierCreator.createIdentifier(queryRoot, Terser.get(qak, 1, 0, 1, 1));
	}

	private static int count(Segment qak, int field) throws HL7Exception {
		String value = Terser.get(qak, field, 0, 1, 1);
		// An absent count becomes 0. Blanks around the digits are trimmed, so " 12 " gives 12,
		// while "1x" throws NumberFormatException.
		return value == null ? 0 : Integer.parseInt(value.trim());
	}
}
