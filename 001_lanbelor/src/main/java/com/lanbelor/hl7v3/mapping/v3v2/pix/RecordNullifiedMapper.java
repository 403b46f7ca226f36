/*
 * Maps a PRPA_IN201303UV02 record-nullified message to an HL7 v2 ADT_A23 message with trigger A23.
 * It is built on the version 2.3.1 model package, while the other mappers here use 2.5. The static
 * worker instantiates the message by reflection, fills MSH and EVN, and fills PID only when a
 * patient is extracted. The public override supplies the base mapper's configuration.
 */
package com.lanbelor.hl7v3.mapping.v3v2.pix;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;

import com.lanbelor.hl7v3.extractor.RecordNullifiedExtractor;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.AbstractV3V2Mapper;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.v3v2.segments.EVNConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.MSHConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.PIDConverter;
import com.lanbelor.hl7v3.ws.common.PRPAIN201303UV02;
import com.lanbelor.hl7v3.ws.interfaces.Patient;

public class RecordNullifiedMapper extends AbstractV3V2Mapper<PRPAIN201303UV02>{

	/**
	 * Mapping for PRPA_IN201303UV02
	 * 
	 * @param prpain201303uv02
	 * @throws MappingException
	 */
	private static Message map_v3v2(PRPAIN201303UV02 prpain201303uv02, HL7v2MapperConfiguration mapperConfiguration)
			throws MappingException {
		try{
			String version = "2.3.1";
			// The class name is resolved from the 2.3.1 model package. If that class cannot be
			// loaded, the failure becomes an HL7Exception below and finally a MappingException.
			String rspClassName = DefaultModelClassFactory.getVersionPackageName(version) + "message.ADT_A23";
			
			Message msg = null;
			try {
				@SuppressWarnings("rawtypes")
				Class rspClass = Class.forName(rspClassName);
				msg = (Message)rspClass.newInstance();
			}catch(Exception e) {
				HL7Exception eb = new HL7Exception("Can't instantiate MSG of class "+rspClassName+": "+e.getClass().getName(), e);
				eb.setStackTrace(e.getStackTrace());
				throw eb;
			}
			
			//Convert each segments
			Segment msh = (Segment) msg.get("MSH");
			Segment pid = (Segment) msg.get("PID");
			Segment evn = (Segment) msg.get("EVN");
			
			MSHConverter.convertMSH(msh, prpain201303uv02, "ADT", "A23", "ADT_A23");
			EVNConverter.convertEVN(evn, prpain201303uv02, "A23", mapperConfiguration);
			
			Patient patient = RecordNullifiedExtractor.extractPatient(prpain201303uv02);
			// With no patient, the returned message carries only MSH and EVN content.
			if(patient != null){
				PIDConverter.convertPID(pid, patient, mapperConfiguration);
			}
			
			
			return msg;
		}catch(HL7Exception e){
			MappingException e1 = new MappingException(e.getMessage(), e);
			e1.setStackTrace(e.getStackTrace());
			throw e1;
		}
	}
	
	@Override
	public Message map_v3v2(PRPAIN201303UV02 msg) throws MappingException {
		return map_v3v2(msg, getMapperConfiguration());
	}

}
