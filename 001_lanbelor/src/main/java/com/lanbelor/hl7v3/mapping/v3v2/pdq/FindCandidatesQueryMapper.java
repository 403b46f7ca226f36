/*
 * Builds an HL7v2.5 QBP query message from a PRPA_IN201305UV02 query by instantiating HAPI's
 * QBP_Qnn model class and handing its MSH, QPD and RCP segments to the segment converters. The
 * public override only passes the base class's configuration to the static worker, which uses it
 * for QPD conversion.
 */
package com.lanbelor.hl7v3.mapping.v3v2.pdq;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.AbstractV3V2Mapper;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.v3v2.segments.MSHConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.QPDConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.RCPConverter;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;

/**
 * <p>Transforms a PRPA_IN201305UV02 Find Candidates query
 * to an HL7v2 QBP^Q22 query:</p>
 * 
 * <pre>
 * {@code
 * MSH								Message Header							
 * QPD								Query Parameter Definition				
 * RCP								Response Control Parameter				
 * }
 * </pre>
 * 
 */
public class FindCandidatesQueryMapper extends AbstractV3V2Mapper<PRPAIN201305UV02> {

	private static Message map_v3v2(PRPAIN201305UV02 msg, HL7v2MapperConfiguration mapperConfiguration) throws MappingException {
		String version = "2.5";
		
		try {
			// The message class is found by name inside the package HAPI uses for the given
			// version, so changing the version switches the whole model package.
			String rspClassName = DefaultModelClassFactory.getVersionPackageName(version) + "message.QBP_Qnn";
            Class rspClass = Class.forName(rspClassName);
            Message out = (Message)rspClass.newInstance();
			
    		Segment msh = (Segment) out.get("MSH");
    		Segment qpd = (Segment) out.get("QPD");
    		Segment rcp = (Segment) out.get("RCP");
    		
    		// Passes the message type QBP, trigger Q22 and structure name QBP_Q21 to the MSH
    		// converter.
    		MSHConverter.convertMSH(msh, msg, "QBP", "Q22", "QBP_Q21");
    		QPDConverter.convertQPD(qpd, msg, mapperConfiguration);
    		RCPConverter.convertRCP(rcp, msg);
    		
			return out;
		} catch(HL7Exception e) {
			// Each checked exception becomes a MappingException that carries the cause and its
			// stack trace, so the trace points at the HAPI or reflection call that failed.
			MappingException e1 = new MappingException(e.getMessage(), e);
			e1.setStackTrace(e.getStackTrace());
			throw e1;
		} catch (ClassNotFoundException e) {
			MappingException e1 = new MappingException(e.getMessage(), e);
			e1.setStackTrace(e.getStackTrace());
			throw e1;
		} catch (InstantiationException e) {
			MappingException e1 = new MappingException(e.getMessage(), e);
			e1.setStackTrace(e.getStackTrace());
			throw e1;
		} catch (IllegalAccessException e) {
			MappingException e1 = new MappingException(e.getMessage(), e);
			e1.setStackTrace(e.getStackTrace());
			throw e1;
		}
    }
	
	@Override
	public Message map_v3v2(PRPAIN201305UV02 msg) throws MappingException {
		return map_v3v2(msg, getMapperConfiguration());
	}
}
