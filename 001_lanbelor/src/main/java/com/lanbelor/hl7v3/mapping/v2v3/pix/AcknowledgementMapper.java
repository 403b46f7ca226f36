/*
 * Converts an HL7 v2 acknowledgement into an MCCIIN000002UV01 message: the MSH header is written
 * into an AcknowledgementCreator, then the MSA and ERR segments together supply the
 * acknowledgement detail, and the message the creator has accumulated is returned.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pix;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.AbstractV2V3Mapper;
import com.lanbelor.hl7v3.mapping.MappingUtils;
import com.lanbelor.hl7v3.mapping.v2v3.segments.MSAConverter;
import com.lanbelor.hl7v3.mapping.v2v3.segments.MSHConverter;
import com.lanbelor.hl7v3.messages.creators.AcknowledgementCreator;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;

import java.util.Arrays;

public class AcknowledgementMapper extends AbstractV2V3Mapper<MCCIIN000002UV01> {

    @Override
    protected MCCIIN000002UV01 map(Message msg, HL7v2MapperConfiguration mapperConfiguration) throws Exception {

        MappingUtils.requireNonNull(Arrays.asList(msg, mapperConfiguration));

        AcknowledgementCreator creator = new AcknowledgementCreator();

        Segment msh = (Segment) msg.get("MSH"),
                msa = (Segment) msg.get("MSA"),
                err = (Segment) msg.get("ERR");

        // NE is passed here, while the request mappers in this package pass AL in the same
        // position.
        MSHConverter.convertMSH(msh, creator, "T", "NE");

        MSAConverter.convertMSA(msa, err, creator);

        return creator.getMessage();
    }
}
