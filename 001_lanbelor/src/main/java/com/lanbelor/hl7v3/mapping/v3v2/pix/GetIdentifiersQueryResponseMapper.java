/*
 * Maps a PRPA_IN201310UV02 identifiers query response to a version 2.5 HL7 v2 RSP_K23 message. The
 * static worker creates the message by reflection and fetches its MSH, MSA, QAK, QPD and ERR
 * segments. It then sizes a QUERY_RESPONSE array to the subject count for the PID converter and
 * fills the header, acknowledgement, query definition and query acknowledgement. The public
 * override passes in the base mapper's configuration.
 */
package com.lanbelor.hl7v3.mapping.v3v2.pix;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.AbstractV3V2Mapper;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.v3v2.segments.ERRConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.MSAConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.MSHConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.PIDConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.QAKConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.QPDConverter;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;

public class GetIdentifiersQueryResponseMapper extends AbstractV3V2Mapper<PRPAIN201310UV02>{

	private static Message map(PRPAIN201310UV02 rsp, HL7v2MapperConfiguration mapperConfiguration)
			throws MappingException {
		Message out = null;
		try{
			String version = "2.5";
			
			//RSP_K23: instantiating class...
			String rspClassName = DefaultModelClassFactory.getVersionPackageName(version) + "message.RSP_K23";			
			@SuppressWarnings("rawtypes")
			Class rspClass = Class.forName(rspClassName);
			out = (Message)rspClass.newInstance();
			
			//RSP_K23: Converting each segments
			Segment msh = (Segment) out.get("MSH");
			Segment msa = (Segment) out.get("MSA");
			Segment qak = (Segment) out.get("QAK");
			Segment qpd = (Segment) out.get("QPD");
			Segment err = (Segment) out.get("ERR");
			
			// With no control act process or no subject list, PID conversion is skipped. Two
			// subjects give an array of length 2, with each slot filled from
			// out.get("QUERY_RESPONSE").
			if(rsp.getControlActProcess() != null && rsp.getControlActProcess().getSubject() != null){
				Structure[] queryResponses = new Structure[rsp.getControlActProcess().getSubject().size()];
				for(int i=0;i<queryResponses.length;i++){
					queryResponses[i] = out.get("QUERY_RESPONSE");
				}
				PIDConverter.convertPID(queryResponses, rsp, mapperConfiguration);
			}
			
			MSHConverter.convertMSH(msh, rsp, "RSP", "K23", "RSP_K23");
			
			// Only the first acknowledgement feeds MSA and ERR, so an empty list leaves both
			// segments unfilled.
			if(rsp.getAcknowledgement().size() > 0){			
				MSAConverter.convertMSA(msa, rsp.getAcknowledgement().get(0));
				ERRConverter.convertERR(err, rsp.getAcknowledgement().get(0));
			}
			
			QPDConverter.convertQPD(qpd, rsp);
			QAKConverter.convertQAK(qak, rsp);
			
			return out;
			
		}catch(HL7Exception e){
			MappingException e1 = new MappingException(e.getMessage(), e);
			e1.setStackTrace(e.getStackTrace());
			throw e1;
		}catch(ClassNotFoundException e){
			MappingException e1 = new MappingException(e.getMessage(), e);
			e1.setStackTrace(e.getStackTrace());
			throw e1;
		}catch(InstantiationException e){
			MappingException e1 = new MappingException(e.getMessage(), e);
			e1.setStackTrace(e.getStackTrace());
			throw e1;
		}catch(IllegalAccessException e){
			MappingException e1 = new MappingException(e.getMessage(), e);
			e1.setStackTrace(e.getStackTrace());
			throw e1;
		}
	}
	
	@Override
	public Message map_v3v2(PRPAIN201310UV02 msg) throws MappingException {
		return map(msg, getMapperConfiguration());
	}

}
