/*
 * Builds a PRPAIN201304UV02 from an HL7 v2 merge-style message. MSH, EVN, PID, PD1 and MRG are
 * located with one SegmentFinder, and each is fed to its converter, which writes into a shared
 * DuplicatesResolvedCreator. The creator accumulates state across these converter calls, and its
 * message is read only after all of them have run. Two subclasses call this map and then append
 * their own reason code.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pix;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.AbstractV2V3Mapper;
import com.lanbelor.hl7v3.mapping.MappingUtils;
import com.lanbelor.hl7v3.mapping.v2v3.segments.EVNConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.MRGConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.MSHConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.PD1Converter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.PIDConverter;
import com.lanbelor.hl7v3.messages.creators.DuplicatesResolvedCreator;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;

import java.util.Arrays;

public class DuplicatesResolvedMapper extends AbstractV2V3Mapper<PRPAIN201304UV02> {

    @Override
    protected PRPAIN201304UV02 map(Message msg, HL7v2MapperConfiguration mapperConfiguration) throws Exception {
        MappingUtils.requireNonNull(Arrays.asList(msg, mapperConfiguration));

        DuplicatesResolvedCreator creator = new DuplicatesResolvedCreator();

        // Each findSegment call continues from where the previous match left the finder, so the
        // lookups must stay in the order the segments appear in the message.
        SegmentFinder finder = new SegmentFinder(msg);
        Segment
                msh = finder.findSegment("MSH", 0),
                evn = finder.findSegment("EVN", 0),
                pid = finder.findSegment("PID", 0),
                pd1 = finder.findSegment("PD1", 0),
                mrg = finder.findSegment("MRG", 0);

        MSHConverter.convertMSH(msh, creator, "T", "AL");

        PIDConverter.convertPID(pid, creator, mapperConfiguration);

        PD1Converter.convertPD1(pd1, creator);

        EVNConverter.convertEVN(evn, creator, mapperConfiguration);

        MRGConverter.convertMRG(mrg, creator, 1);

        return creator.getMessage();
    }
}
