/*
 * Copies an EVN segment into the control-act part of an initiator message. The recorded date
 * becomes the effective time, a reason code is added when one exists, and each operator repetition
 * becomes a data enterer.
 */
package com.lanbelor.hl7v3.mapping.v2v3.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;

import com.lanbelor.hl7v3.exception.InvalidFieldException;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.MappingUtils;
import com.lanbelor.hl7v3.mapping.v2v3.datatype.IdentifierExtractor;
import com.lanbelor.hl7v3.mapping.v2v3.datatype.NameExtractor;
import com.lanbelor.hl7v3.messages.creators.interfaces.InitiatorMessageCreator;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.II;

import java.util.Arrays;

public class EVNConverter {

	public static void convertEVN(Segment seg, InitiatorMessageCreator<?> creator,
			HL7v2MapperConfiguration mapperConfiguration) throws MappingException {
		try {
			MappingUtils.requireNonNull(Arrays.asList(seg, creator, mapperConfiguration));
			creator.setControlActProcessEffectiveTime(EVNExtractor.extractRecordedDate(seg));
			
			CE reasonCode = EVNExtractor.extractReasonCode(seg);
			if (reasonCode != null)
				creator.addControlActProcessReasonCode(reasonCode);				
			
			// Each repetition of EVN-5 is read by the same index for both its identifier and its
			// name, so the id and name passed in one addDataEnterer call come from the same
			// repetition. Zero repetitions add no data enterers.
			for (int i = 0; i < seg.getField(5).length; i++) {
				II operatorId = IdentifierExtractor.extractXPNId(seg, 5, i, II.class);
				EN operatorName = NameExtractor.extractXPNName(seg, 5, i, mapperConfiguration
						.isAcademicDegreeAsSuffixQualifierMappingEnabled(), mapperConfiguration
						.getAcDegreePrefixValues());
				
				creator.addDataEnterer(operatorId, operatorName);				
			}
		} catch (HL7Exception | InvalidFieldException e) {
			throw new MappingException(e);
		}
	}
}
