/*
 * Maps an HL7 v2 identifiers query into a PRPAIN201309UV02: MSH sets the header, QPD is converted
 * against a root identifier, and RCP adds the response control parameters, all written into one
 * GetIdentifiersCreator whose message is returned.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pix;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.AbstractV2V3Mapper;
import com.lanbelor.hl7v3.mapping.MappingUtils;
import com.lanbelor.hl7v3.mapping.v2v3.segments.MSHConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.QPDConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.RCPConverter;
import com.lanbelor.hl7v3.messages.creators.GetIdentifiersCreator;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;

import java.util.Arrays;

public class GetIdentifiersQueryMapper extends AbstractV2V3Mapper<PRPAIN201309UV02> {

    @Override
    protected PRPAIN201309UV02 map(Message msg, HL7v2MapperConfiguration mapperConfiguration) throws Exception {

        MappingUtils.requireNonNull(Arrays.asList(msg, mapperConfiguration));

        GetIdentifiersCreator creator = new GetIdentifiersCreator();

        Segment msh = (Segment) msg.get("MSH"),
                qpd = (Segment) msg.get("QPD"),
                rcp = (Segment) msg.get("RCP");

        MSHConverter.convertMSH(msh, creator, "T", "AL");

        // Reads MSH-3, repetition 0, component 2, subcomponent 1; when that value is null the
        // configured PDQ query root is used instead, so a message without that component still
        // gets a root from configuration.
        String pdqQueryRoot = Terser.get(msh, 3, 0, 2, 1);

        if (pdqQueryRoot == null) {
            pdqQueryRoot = mapperConfiguration.getPdqQueryRoot();
        }

        QPDConverter.convertQPD(qpd, creator, pdqQueryRoot);

        RCPConverter.convertRCP(rcp, creator);

        return creator.getMessage();
    }
}
