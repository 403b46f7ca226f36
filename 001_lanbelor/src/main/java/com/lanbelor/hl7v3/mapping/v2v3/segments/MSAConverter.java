package com.lanbelor.hl7v3.mapping.v2v3.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.MappingUtils;
import com.lanbelor.hl7v3.mapping.v2v3.datatype.CodeExtractor;
import com.lanbelor.hl7v3.messages.creators.interfaces.AcknowledgingMessageCreator;
import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.AcknowledgementType;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.holders.AcknowledgementDetailHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Maps an MSA segment and its ERR segment to an HL7 v3 acknowledgement.
 */
public class MSAConverter {

	/**
	 * Acknowledgement type from MSA-1, target message from MSA-2; the ERR segment (may be null)
	 * gives a detail: code ERR-3, severity ERR-4 (E, W or I), text ERR-8 (or ERR-3.2), location ERR-2.
	 */
	public static void convertMSA(Segment msa, Segment err, AcknowledgingMessageCreator<?> creator) throws MappingException {
		try {
			MappingUtils.requireNonNull(Arrays.asList(msa, creator));
			String code = Terser.get(msa, 1, 0, 1, 1);
			AcknowledgementType type = code == null ? null : AcknowledgementType.fromValue(code);
			List<AcknowledgementDetailHolder> details = null;
			if (err != null) {
				CE detailCode = CodeExtractor.extractCode(err, 3, 0, CE.class);
				String text = Terser.get(err, 8, 0, 1, 1);
				if (text == null)
					text = Terser.get(err, 3, 0, 2, 1);
				if (detailCode != null || text != null) {
					String severity = Terser.get(err, 4, 0, 1, 1);
					details = new ArrayList<>();
					details.add(new AcknowledgementDetailHolder(detailCode,
							severity == null ? AcknowledgementDetailType.E : AcknowledgementDetailType.fromValue(severity),
							location(err), text));
				}
			}
			creator.addAcknowledgement(IdentifierCreator.createIdentifier(null, Terser.get(msa, 2, 0, 1, 1)), type, details);
		}
		catch (HL7Exception | IllegalArgumentException e) {
			throw new MappingException(e);
		}
	}

	/**
	 * @return the error location ERR-2 as its ER7 text (segment^sequence^field^...), or null
	 */
	private static String location(Segment err) throws HL7Exception {
		StringBuilder ret = new StringBuilder();
		int separators = 0;
		for (int component = 1; component <= 6; component++) {
			String value = Terser.get(err, 2, 0, component, 1);
			if (value != null) {
				for (; separators < component - 1; separators++)
					ret.append('^');
				ret.append(value);
			}
		}
		return ret.length() == 0 ? null : ret.toString();
	}
}
