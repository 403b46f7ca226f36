/*
 * Maps a PRPA_IN201302UV02 message to a version 2.5 HL7 v2 ADT_A05 structure with trigger A31. It
 * takes patient data from the same extractor the record-revised mapping uses. After the MSH, EVN
 * and patient converters fill the message, the worker switches validation off and blanks every
 * repetition of the patient name in PID-5. It then restores the saved validation context and sets
 * PV1-2 to N. The public override supplies the base mapper's configuration.
 */
package com.lanbelor.hl7v3.mapping.v3v2.pix;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.util.Terser;
import ca.uhn.hl7v2.validation.ValidationContext;

import com.lanbelor.hl7v3.extractor.RecordRevisedExtractor;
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
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;

public class UpdateNotificationMapper extends AbstractV3V2Mapper<PRPAIN201302UV02>{

	/**
	 * Mapping for PRPA_IN201302UV02
	 * 
	 * @param prpain201302uv02
	 * @throws MappingException
	 */
	private static Message map(PRPAIN201302UV02 prpain201302uv02, HL7v2MapperConfiguration mapperConfiguration)
			throws MappingException {
		try{
			String version = "2.5";
			String rspClassName = DefaultModelClassFactory.getVersionPackageName(version) + "message.ADT_A05";
			
			Message msg = null;
			try {
				@SuppressWarnings("rawtypes")
				Class rspClass = Class.forName(rspClassName);
				msg = (Message)rspClass.newInstance();
			}catch(Exception e) {
				// Unlike the sibling mappers, this throws a MappingException directly. That type
				// is not an HL7Exception, so it passes the outer catch and reaches the caller
				// unchanged.
				MappingException eb = new MappingException("Can't instantiate MSG of class "+rspClassName+": "+e.getClass().getName(), e);
				eb.setStackTrace(e.getStackTrace());
				throw eb;
			}
			
			//Convert each segments
			Segment msh = (Segment) msg.get("MSH");
			Segment pid = (Segment) msg.get("PID");
			Segment pd1 = (Segment) msg.get("PD1");
			Segment evn = (Segment) msg.get("EVN");
			Segment pv1 = (Segment) msg.get("PV1");
			
			MSHConverter.convertMSH(msh, prpain201302uv02, "ADT", "A31", "ADT_A05");
			EVNConverter.convertEVN(evn, prpain201302uv02, "A31", mapperConfiguration);
			
			PRPAMT201302UV02Patient patient = RecordRevisedExtractor.extractPatient(prpain201302uv02);
			
			if(patient != null){
				PIDConverter.convertPID(pid, patient, mapperConfiguration);
				PD1Converter.convertPD1(pd1, patient);
				NK1Converter.convertNK1(msg, patient, mapperConfiguration);
				IN1Converter.convertIN1(msg, patient, mapperConfiguration);
				GT1Converter.convertGT1(msg, patient.getPatientPerson().getValue().getGuarantorRole(), mapperConfiguration);
			}
			
			//IMPORTANT: disable validation
			ValidationContext validationContext = msg.getValidationContext();
			msg.setValidationContext(null);
			
			//Clear PID-5
			int namesNumber = pid.getField(5).length;
			for(int i=0;i<namesNumber;i++){
				Terser.set(pid, 5, i, 1, 1, " "); //PID-5.1 is required
				Terser.set(pid, 5, i, 2, 1, null); //PID-5.2-7 should be empty
				Terser.set(pid, 5, i, 3, 1, null);
				Terser.set(pid, 5, i, 4, 1, null);
				Terser.set(pid, 5, i, 5, 1, null);
				Terser.set(pid, 5, i, 6, 1, null);
				Terser.set(pid, 5, i, 7, 1, null);
			}
			
			//Re-enable validation
			msg.setValidationContext(validationContext);
			
			//PV1-2 should be set to N
			Terser.set(pv1, 2, 0, 1, 1, "N");
			
			return msg;
		}catch(HL7Exception e){
			MappingException e1 = new MappingException(e.getMessage(), e);
			e1.setStackTrace(e.getStackTrace());
			throw e1;
		}
	}
	
	@Override
	public Message map_v3v2(PRPAIN201302UV02 msg) throws MappingException {
		return map(msg, getMapperConfiguration());
	}

}
