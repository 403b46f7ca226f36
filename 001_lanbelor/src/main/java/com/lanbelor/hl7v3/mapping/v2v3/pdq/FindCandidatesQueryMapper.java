/*
 * Builds a PRPA_IN201305UV02 query from the MSH, QPD and RCP segments, each handed to its
 * converter, which all fill one shared FindCandidatesCreator whose message is returned. MSH is
 * converted first with processing mode T and accept acknowledgement AL, and the resolved query
 * root is then passed into the QPD conversion together with the configuration.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pdq;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.AbstractV2V3Mapper;
import com.lanbelor.hl7v3.mapping.MappingUtils;
import com.lanbelor.hl7v3.mapping.v2v3.segments.MSHConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.QPDConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.RCPConverter;
import com.lanbelor.hl7v3.messages.creators.FindCandidatesCreator;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;

import java.util.Arrays;

/**
 * Maps a PDQ query (QBP^Q22) to a PRPA_IN201305UV02.
 */
public class FindCandidatesQueryMapper extends AbstractV2V3Mapper<PRPAIN201305UV02> {

	@Override
	protected PRPAIN201305UV02 map(Message msg, HL7v2MapperConfiguration mapperConfiguration) throws Exception {
		// Fails with a MappingException naming argument 1 or 2 when the message or the
		// configuration is null.
		MappingUtils.requireNonNull(Arrays.asList(msg, mapperConfiguration));
		FindCandidatesCreator creator = new FindCandidatesCreator();
		Segment msh = (Segment) msg.get("MSH"),
				qpd = (Segment) msg.get("QPD"),
				rcp = (Segment) msg.get("RCP");
		MSHConverter.convertMSH(msh, creator, "T", "AL");
		// as in the PIX query: the query root is MSH-3.2, else the configured one
		String pdqQueryRoot = Terser.get(msh, 3, 0, 2, 1);
		if (pdqQueryRoot == null)
			pdqQueryRoot = mapperConfiguration.getPdqQueryRoot();
		QPDConverter.convertQPD(qpd, creator, pdqQueryRoot, mapperConfiguration);
		RCPConverter.convertRCP(rcp, creator);
		return creator.getMessage();
	}
}
