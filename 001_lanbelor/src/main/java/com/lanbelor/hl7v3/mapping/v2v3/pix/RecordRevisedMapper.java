/*
 * Converts an HL7 v2 message into a PRPA_IN201302UV02 record-revised message. The MSH, EVN, PID
 * and PD1 segments, every NK1 and GT1 repetition, and the IN1 in each insurance-group repetition
 * are each handed to a segment converter. All of the converters write into one shared
 * RecordRevisedCreator, and its getMessage builds the result after every converter has run.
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
import com.lanbelor.hl7v3.messages.creators.RecordRevisedCreator;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;

import java.util.Arrays;

public class RecordRevisedMapper extends AbstractV2V3Mapper<PRPAIN201302UV02> {

	@Override
	protected PRPAIN201302UV02 map(Message msg, HL7v2MapperConfiguration mapperConfiguration)
			throws Exception {
		MappingUtils.requireNonNull(Arrays.asList(msg, mapperConfiguration));
		RecordRevisedCreator creator = new RecordRevisedCreator();

		Segment msh = (Segment) msg.get("MSH");
		Segment evn = (Segment) msg.get("EVN");
		Segment pid = (Segment) msg.get("PID");
		Segment pd1 = (Segment) msg.get("PD1");
		Segment[] nk1s = getAllOptional(msg, "NK1");
		Segment[] gt1s = getAllOptional(msg, "GT1");

		// The two fixed codes are passed to MSHConverter instead of values read from the incoming
		// MSH.
		MSHConverter.convertMSH(msh, creator, "T", "AL");
		EVNConverter.convertEVN(evn, creator, mapperConfiguration);
		PIDConverter.convertPID(pid, creator, mapperConfiguration);
		PD1Converter.convertPD1(pd1, creator);
		// A null result is treated as no repetitions, so the message still maps, just without
		// next-of-kin or guarantor data.
		if (nk1s != null) {
			for (Segment nk1 : nk1s) {
				NK1Converter.convertNK1(nk1, creator, mapperConfiguration);
			}
		}
		if (gt1s != null) {
			for (Segment gt1 : gt1s) {
				GT1Converter.convertGT1(gt1, creator, mapperConfiguration);
			}
		}
		// IN1 sits inside a repeating group whose name depends on the message structure, so the
		// name is looked up first. A null name skips insurance mapping. Each group repetition is
		// cast to Group to reach its IN1 child.
		String in1GroupName = getGroupName(msg, "IN1");
		if (in1GroupName != null) {
			Structure[] insurances = msg.getAll(in1GroupName);
			for (Structure in1 : insurances) {
				IN1Converter.convertIN1((Segment) ((Group) in1).get("IN1"), creator, mapperConfiguration);
			}
		}

		return creator.getMessage();
	}
}
