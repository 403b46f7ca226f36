/*
 * Maps an HL7 v2 record-nullify message into a PRPAIN201303UV02: the MSH header, the PID patient
 * and the EVN event are written in that order into one RecordNullifiedCreator, whose message is
 * then returned.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pix;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.AbstractV2V3Mapper;
import com.lanbelor.hl7v3.mapping.MappingUtils;
import com.lanbelor.hl7v3.mapping.v2v3.segments.EVNConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.MSHConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.PIDConverter;
import com.lanbelor.hl7v3.messages.creators.RecordNullifiedCreator;
import com.lanbelor.hl7v3.ws.common.PRPAIN201303UV02;

import java.util.Arrays;

public class RecordNullifiedMapper extends AbstractV2V3Mapper<PRPAIN201303UV02> {

    @Override
    protected PRPAIN201303UV02 map(Message msg, HL7v2MapperConfiguration mapperConfiguration) throws Exception {
        MappingUtils.requireNonNull(Arrays.asList(msg, mapperConfiguration));

        RecordNullifiedCreator creator = new RecordNullifiedCreator();

        // Each lookup returns the first repetition of the named structure and is cast to Segment,
        // so the message structure must define MSH, EVN and PID as segments rather than groups.
        Segment msh = (Segment) msg.get("MSH"),
                evn = (Segment) msg.get("EVN"),
                pid = (Segment) msg.get("PID");

        MSHConverter.convertMSH(msh, creator, "T", "AL");

        PIDConverter.convertPID(pid, creator, mapperConfiguration);

        EVNConverter.convertEVN(evn, creator, mapperConfiguration);

        return creator.getMessage();
    }
}
