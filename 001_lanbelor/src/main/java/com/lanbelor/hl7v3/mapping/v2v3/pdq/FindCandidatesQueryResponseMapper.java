/*
 * Builds a PRPA_IN201306UV02 response by having segment converters fill one
 * FindCandidatesResponseCreator. MSH, MSA with its optional ERR, and QAK set the wrapper and
 * acknowledgement. QPD is converted into a separate query-by-parameter creator whose query object
 * was set on the response beforehand. Each QUERY_RESPONSE group then yields one patient from its
 * PID, PD1 and QRI segments.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pdq;

import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.datatype.creators.FindCandidatesQueryByParameterCreator;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.AbstractV2V3Mapper;
import com.lanbelor.hl7v3.mapping.MappingUtils;
import com.lanbelor.hl7v3.mapping.v2v3.segments.MSAConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.MSHConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.PD1Converter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.PIDConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.QAKConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.QPDConverter;
import com.lanbelor.hl7v3.messages.creators.FindCandidatesResponseCreator;
import com.lanbelor.hl7v3.messages.patient.creators.FindCandidatesResponsePatientCreator;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;

import java.util.Arrays;

/**
 * Maps a PDQ response (RSP^K22) to a PRPA_IN201306UV02, one subject per QUERY_RESPONSE group
 * (PID, PD1 and the match confidence QRI-1).
 */
public class FindCandidatesQueryResponseMapper extends AbstractV2V3Mapper<PRPAIN201306UV02> {

	@Override
	protected PRPAIN201306UV02 map(Message msg, HL7v2MapperConfiguration mapperConfiguration) throws Exception {
		MappingUtils.requireNonNull(Arrays.asList(msg, mapperConfiguration));
		FindCandidatesResponseCreator creator = new FindCandidatesResponseCreator();
		FindCandidatesQueryByParameterCreator queryCreator = new FindCandidatesQueryByParameterCreator();
		creator.setqueryByParameter(queryCreator.getQueryByParameter());

		Segment msh = (Segment) msg.get("MSH"),
				msa = (Segment) msg.get("MSA"),
				qpd = (Segment) msg.get("QPD"),
				qak = (Segment) msg.get("QAK"),
				err = (Segment) msg.get("ERR");

		// Processing mode T and accept acknowledgement NE are fixed here, unlike the AL used by
		// the query mapper.
		MSHConverter.convertMSH(msh, creator, "T", "NE");
		String pdqQueryRoot = Terser.get(msh, 3, 0, 2, 1);
		if (pdqQueryRoot == null)
			pdqQueryRoot = mapperConfiguration.getPdqQueryRoot();
		QPDConverter.convertQPD(qpd, queryCreator, pdqQueryRoot, mapperConfiguration);
		MSAConverter.convertMSA(msa, err, creator);
		// QAK gets the same query root as QPD, taken from MSH-3.2 or else from the configuration.
		QAKConverter.convertQAK(qak, creator, pdqQueryRoot);

		// With no QUERY_RESPONSE groups the response carries no patients, only the wrapper, query
		// and acknowledgement.
		for (Structure queryResponse : msg.getAll("QUERY_RESPONSE")) {
			Group group = (Group) queryResponse;
			FindCandidatesResponsePatientCreator patientCreator = new FindCandidatesResponsePatientCreator();
			PIDConverter.convertPID((Segment) group.get("PID"), patientCreator, mapperConfiguration);
			PD1Converter.convertPD1((Segment) group.get("PD1"), patientCreator);
			// QRI-1 is read as a decimal score and rounded to the nearest integer, e.g. " 87.6"
			// becomes 88; a non-numeric value throws NumberFormatException out of map.
			String confidence = Terser.get((Segment) group.get("QRI"), 1, 0, 1, 1);
			if (confidence != null)
				patientCreator.addMatchConfidence((int) Math.round(Double.parseDouble(confidence.trim())));
			creator.addPatient(patientCreator.getPatient());
		}
		return creator.getMessage();
	}
}
