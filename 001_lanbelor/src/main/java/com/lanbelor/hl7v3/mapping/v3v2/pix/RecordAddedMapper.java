/*
 * Maps a PRPA_IN201301UV02 record-added message to a version 2.5 HL7 v2 ADT_A01 message with
 * trigger A01. The static worker instantiates the message by reflection, fetches MSH, EVN, PID,
 * PV1 and PD1, fills the header and event, and sets PV1-2. It runs the patient converters only
 * when the extractor returns a patient. Instantiation failures become an HL7Exception, and every
 * HL7Exception leaves as a MappingException.
 */
package com.lanbelor.hl7v3.mapping.v3v2.pix;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.extractor.RecordAddedExtractor;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.AbstractV3V2Mapper;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.v3v2.segments.EVNConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.GT1Converter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.IN1Converter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.MSHConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.NK1Converter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.PD1Converter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.PIDConverter;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;

public class RecordAddedMapper extends AbstractV3V2Mapper<PRPAIN201301UV02>{

	/**
	 * Mapping for PRPA_IN201301UV02
	 * 
	 * @param prpain201301uv02
	 * @throws MappingException
	 */
	private static Message map_v3v2(PRPAIN201301UV02 prpain201301uv02, HL7v2MapperConfiguration mapperConfiguration)
			throws MappingException {
		try{
			String version = "2.5";
			String rspClassName = DefaultModelClassFactory.getVersionPackageName(version) + "message.ADT_A01";
			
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
			Segment evn = (Segment) msg.get("EVN");
			Segment pid = (Segment) msg.get("PID");
			Segment pv1 = (Segment) msg.get("PV1");
			Segment pd1 = (Segment) msg.get("PD1");
			
			MSHConverter.convertMSH(msh, prpain201301uv02, "ADT", "A01", "ADT_A01");
			EVNConverter.convertEVN(evn, prpain201301uv02, "A01", mapperConfiguration);
			//PV1-2 should be set to O
			Terser.set(pv1, 2, 0, 1, 1, "O");
			
			PRPAMT201301UV02Patient patient = RecordAddedExtractor.extractPatient(prpain201301uv02);
			// With no patient, PID, PD1, NK1, IN1 and GT1 stay empty and the message still returns
			// with MSH, EVN and PV1 filled. NK1, IN1 and GT1 receive the whole message rather than
			// a segment fetched here.
			if(patient != null){
				PIDConverter.convertPID(pid, patient, mapperConfiguration);
				PD1Converter.convertPD1(pd1, patient);
				NK1Converter.convertNK1(msg, patient, mapperConfiguration);
				IN1Converter.convertIN1(msg, patient, mapperConfiguration);
				// The patientPerson getter result is not guarded.
				GT1Converter.convertGT1(msg, patient.getPatientPerson().getValue().getGuarantorRole(), mapperConfiguration);
			}
			
			return msg;
		}catch(HL7Exception e){
			MappingException e1 = new MappingException(e.getMessage(), e);
			e1.setStackTrace(e.getStackTrace());
			throw e1;
		}
	}
	
	@Override
	public Message map_v3v2(PRPAIN201301UV02 msg) throws MappingException {
		return map_v3v2(msg, getMapperConfiguration());
	}

}
