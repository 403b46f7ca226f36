/*
 * Maps an HL7 v2 patient link message into a PRPAIN201304UV02 using the duplicates-resolved
 * message builder. The first PID describes the main patient and goes through PIDConverter. The
 * second PID, found after PD1, is handed to MRGConverter in place of an MRG segment. After all
 * converters have written into the shared creator, a LINK reason code is appended to the control
 * act process.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pix;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.AbstractV2V3Mapper;
import com.lanbelor.hl7v3.mapping.MappingUtils;
import com.lanbelor.hl7v3.mapping.v2v3.segments.EVNConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.MRGConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.MSHConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.PD1Converter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.PIDConverter;
import com.lanbelor.hl7v3.messages.creators.DuplicatesResolvedCreator;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;

import java.util.Arrays;

public class PatientLinkMapper extends AbstractV2V3Mapper<PRPAIN201304UV02> {

    @Override
    protected PRPAIN201304UV02 map(Message msg, HL7v2MapperConfiguration mapperConfiguration) throws Exception {

        MappingUtils.requireNonNull(Arrays.asList(msg, mapperConfiguration));

        DuplicatesResolvedCreator creator = new DuplicatesResolvedCreator();

        // the finder searches forward from its last match, so the second PID lookup finds the linked patient
        SegmentFinder finder = new SegmentFinder(msg);
        Segment
                msh = finder.findSegment("MSH", 0),
                evn = finder.findSegment("EVN", 0),
                pid1 = finder.findSegment("PID", 0),
                pd1 = finder.findSegment("PD1", 0),
                pid2 = finder.findSegment("PID", 0);

        MSHConverter.convertMSH(msh, creator, "T", "AL");

        PIDConverter.convertPID(pid1, creator, mapperConfiguration);

        PD1Converter.convertPD1(pd1, creator);

        EVNConverter.convertEVN(evn, creator, mapperConfiguration);

        // The second PID goes to MRGConverter with 3, where DuplicatesResolvedMapper passes a real
        // MRG segment with 1.
        MRGConverter.convertMRG(pid2, creator, 3);

        PRPAIN201304UV02 ret = creator.getMessage();

        // The reason code is added to the finished message returned by the creator, after every
        // segment conversion has run.
        ret.getControlActProcess().getReasonCode().add(CodeCreator.createCode("LINK", CE.class));

        return ret;
    }
}
