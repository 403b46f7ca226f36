/*
 * Maps an HL7 v2 patient registration into a PRPAIN201301UV02. Converters run for MSH, EVN, PID
 * and PD1, then for each NK1, GT1 and insurance IN1 occurrence, all writing into one
 * RecordAddedCreator. Repeating segments are converted one by one in the order their arrays hold
 * them, so each adds its own entry to the creator.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pix;

import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.AbstractV2V3Mapper;
import com.lanbelor.hl7v3.mapping.MappingUtils;
import com.lanbelor.hl7v3.mapping.v2v3.segments.EVNConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.GT1Converter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.IN1Converter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.MSHConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.NK1Converter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.PD1Converter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.PIDConverter;
import com.lanbelor.hl7v3.messages.creators.RecordAddedCreator;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;

import java.util.Arrays;

public class RecordAddedMapper extends AbstractV2V3Mapper<PRPAIN201301UV02> {

    @Override
    protected PRPAIN201301UV02 map(Message msg, HL7v2MapperConfiguration mapperConfiguration) throws Exception {

        MappingUtils.requireNonNull(Arrays.asList(msg, mapperConfiguration));

        RecordAddedCreator creator = new RecordAddedCreator();

        Segment msh = (Segment) msg.get("MSH"),
                evn = (Segment) msg.get("EVN"),
                pid = (Segment) msg.get("PID"),
                pd1 = (Segment) msg.get("PD1");
        // getAllOptional may yield null, which the loops below treat as having no segments of that
        // kind.
        Segment[] nk1Segments = getAllOptional(msg, "NK1");
        Segment[] gt1Segments = getAllOptional(msg, "GT1");

        MSHConverter.convertMSH(msh, creator, "T", "AL");

        EVNConverter.convertEVN(evn, creator, mapperConfiguration);

        PIDConverter.convertPID(pid, creator, mapperConfiguration);

        PD1Converter.convertPD1(pd1, creator);

        if (nk1Segments != null) {
            for (Segment nk1 : nk1Segments) {
                NK1Converter.convertNK1(nk1, creator, mapperConfiguration);
            }
        }

        if (gt1Segments != null) {
            for (Segment gt1 : gt1Segments) {
                GT1Converter.convertGT1(gt1, creator, mapperConfiguration);
            }
        }

        // The group holding IN1 is found by name lookup rather than by a fixed name. A null name
        // skips insurance mapping entirely. Otherwise, each repetition of the group contributes
        // the IN1 segment it contains.
        String in1GroupName = getGroupName(msg, "IN1");

        if (in1GroupName != null) {

            Structure[] insurances = msg.getAll(in1GroupName);

            for (Structure in1 : insurances) {

                Segment in = (Segment) ((Group) in1).get("IN1");

                IN1Converter.convertIN1(in, creator, mapperConfiguration);
            }
        }

        return creator.getMessage();
    }
}
