/*
 * Turns a PRPA_IN201304UV02 duplicates-resolved message into a version 2.5 HL7 v2 merge message. A
 * CHANGE_ID reason code selects the ADT_A30 structure with trigger A47, and any other input
 * selects ADT_A39 with trigger A40. The static worker creates the empty message by reflection,
 * finds its MSH, EVN, PID, PD1 and MRG segments, and hands each one to its converter. The public
 * override only adds the base mapper's configuration, and every HL7Exception leaves as a
 * MappingException.
 */
package com.lanbelor.hl7v3.mapping.v3v2.pix;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.util.SegmentFinder;

import com.lanbelor.hl7v3.extractor.DuplicatesResolvedExtractor;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.AbstractV3V2Mapper;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.v3v2.segments.EVNConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.MRGConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.MSHConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.PD1Converter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.PIDConverter;
import com.lanbelor.hl7v3.ws.common.CD;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.interfaces.Patient;

import java.util.Set;
import java.util.stream.Collectors;

public class DuplicatesResolvedMapper extends AbstractV3V2Mapper<PRPAIN201304UV02>{

	/**
	 * Mapping for PRPA_IN201304UV02
	 * 
	 * @param prpain201304uv02
	 * @throws MappingException
	 */
	private static Message map_v3v2(PRPAIN201304UV02 prpain201304uv02, HL7v2MapperConfiguration mapperConfiguration)
			throws MappingException {
		try{
			String version = "2.5";
			
			// Stays false when the control act process or its reason code list is null or empty,
			// so that input maps to trigger A40.
			boolean changeIdMessage = false;
			if (prpain201304uv02.getControlActProcess() != null && prpain201304uv02.getControlActProcess().getReasonCode() != null) {
				// The codes go into a set so a match is a membership test. For example, codes
				// {CHANGE_ID, X} give trigger A47 and structure ADT_A30.
				Set<String> reasonCodes = prpain201304uv02.getControlActProcess().getReasonCode().stream()
						.map(CD::getCode)
						.collect(Collectors.toSet());
				if (reasonCodes.contains("CHANGE_ID")) {
					changeIdMessage = true;
				}
			}
			String trigger = (changeIdMessage ? "A47" : "A40");
			String messageType = (changeIdMessage ? "ADT_A30" : "ADT_A39");
			String rspClassName = DefaultModelClassFactory.getVersionPackageName(version) + "message." + messageType;
			
			Message msg = null;
			try{
				@SuppressWarnings("rawtypes")
				Class rspClass = Class.forName(rspClassName);
				msg = (Message)rspClass.newInstance();
			}catch(Exception e) {
				// Any reflection failure is rewrapped as an HL7Exception with the cause's stack
				// trace, so the outer catch turns it into a MappingException.
				HL7Exception eb = new HL7Exception("Can't instantiate MSG of class "+rspClassName+": "+e.getClass().getName(), e);
				eb.setStackTrace(e.getStackTrace());
				throw eb;
			}
			
			//Convert each segments
			SegmentFinder finder = new SegmentFinder(msg);
			Segment msh = finder.findSegment("MSH",0);
			Segment evn = finder.findSegment("EVN",0);
			Segment pid = finder.findSegment("PID",0);
			Segment pd1 = finder.findSegment("PD1",0);
			Segment mrg = finder.findSegment("MRG",0);
			
			MSHConverter.convertMSH(msh, prpain201304uv02, "ADT", trigger, messageType);
			EVNConverter.convertEVN(evn, prpain201304uv02, trigger, mapperConfiguration);
			Patient patient = DuplicatesResolvedExtractor.extractPatient(prpain201304uv02);
			// With no extracted patient, PID and PD1 stay empty, but MRG is still filled from the
			// whole input.
			if(patient != null){
				PIDConverter.convertPID(pid, patient, mapperConfiguration);
				PD1Converter.convertPD1(pd1, patient);
			}
			MRGConverter.convertMRG(mrg, prpain201304uv02);
			
			return msg;
		}catch(HL7Exception e){
			MappingException e1 = new MappingException(e.getMessage(), e);
			e1.setStackTrace(e.getStackTrace());
			throw e1;
		}
	}
	
	@Override
	public Message map_v3v2(PRPAIN201304UV02 msg) throws MappingException {
		return map_v3v2(msg, getMapperConfiguration());
	}

}
