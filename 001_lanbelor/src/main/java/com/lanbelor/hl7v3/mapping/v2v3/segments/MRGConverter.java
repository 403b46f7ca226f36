package com.lanbelor.hl7v3.mapping.v2v3.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;

import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.MappingUtils;
import com.lanbelor.hl7v3.mapping.v2v3.datatype.IdentifierExtractor;
import com.lanbelor.hl7v3.messages.creators.DuplicatesResolvedCreator;
import com.lanbelor.hl7v3.ws.common.II;

import java.util.Arrays;

/**
 * Maps the ids of a replaced patient (MRG-1, or PID-3 of a second PID) to the merged ids of a merge.
 */
public class MRGConverter {

	public static void convertMRG(Segment seg, DuplicatesResolvedCreator creator, int idField) throws MappingException {
		try {
			MappingUtils.requireNonNull(Arrays.asList(seg, creator));
			for (II id : IdentifierExtractor.extractIds(seg, idField, II.class))
				creator.addMergeId(id);
		}
		catch (HL7Exception e) {
			throw new MappingException(e);
		}
	}
}
