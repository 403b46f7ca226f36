/*
 * Converts an HL7 v2 identifiers query response into a PRPAIN201310UV02. A separate
 * GetIdentifiersQueryByParameterCreator receives the echoed QPD query. The main
 * GetIdentifiersResponseCreator receives the MSH header, the MSA and ERR acknowledgement and the
 * QAK query acknowledgement. When a patient is present, it is built by its own
 * GetIdentifiersResponsePatientCreator from the PID of the first QUERY_RESPONSE group and attached
 * last.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pix;

import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.datatype.creators.GetIdentifiersQueryByParameterCreator;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.AbstractV2V3Mapper;
import com.lanbelor.hl7v3.mapping.MappingUtils;
import com.lanbelor.hl7v3.mapping.v2v3.segments.MSAConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.MSHConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.PIDConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.QAKConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.QPDConverter;
import com.lanbelor.hl7v3.messages.creators.GetIdentifiersResponseCreator;
import com.lanbelor.hl7v3.messages.patient.creators.GetIdentifiersResponsePatientCreator;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;

import java.util.Arrays;

public class GetIdentifiersQueryResponseMapper extends AbstractV2V3Mapper<PRPAIN201310UV02> {

    @Override
    protected PRPAIN201310UV02 map(Message msg, HL7v2MapperConfiguration mapperConfiguration) throws Exception {

        MappingUtils.requireNonNull(Arrays.asList(msg, mapperConfiguration));

        GetIdentifiersResponseCreator creator = new GetIdentifiersResponseCreator();

        GetIdentifiersQueryByParameterCreator queryCreator = new GetIdentifiersQueryByParameterCreator();
        // The query-by-parameter is attached before QPD is converted, and the QPD conversion below
        // writes into queryCreator rather than into creator.
        creator.setQueryByParameter(queryCreator.getQueryByParameter());

        Segment msh = (Segment) msg.get("MSH"),
                msa = (Segment) msg.get("MSA"),
                qpd = (Segment) msg.get("QPD"),
                qak = (Segment) msg.get("QAK"),
                err = (Segment) msg.get("ERR");

        Structure[] queryResponses = msg.getAll("QUERY_RESPONSE");

        MSHConverter.convertMSH(msh, creator, "T", "NE");

        // This uses the same root lookup as the query mapper: MSH-3 component 2, subcomponent 1,
        // falling back to the configured PDQ query root. The chosen value is shared by both the
        // QPD and QAK conversions.
        String pdqQueryRoot = Terser.get(msh, 3, 0, 2, 1);
        if (pdqQueryRoot == null) {
            pdqQueryRoot = mapperConfiguration.getPdqQueryRoot();
        }

        QPDConverter.convertQPD(qpd, queryCreator, pdqQueryRoot);

        MSAConverter.convertMSA(msa, err, creator);

        QAKConverter.convertQAK(qak, creator, pdqQueryRoot);

        // Only the first QUERY_RESPONSE group is read: with three groups, indexes 1 and 2 are
        // ignored, and with none the response carries no patient.
        if (queryResponses.length > 0) {
            Segment pid = (Segment) ((Group) queryResponses[0]).get("PID");

            GetIdentifiersResponsePatientCreator patientCreator = new GetIdentifiersResponsePatientCreator();

            PIDConverter.convertPID(pid, patientCreator, mapperConfiguration);

            creator.setPatient(patientCreator.getPatient());
        }
        return creator.getMessage();
    }
}
