package com.lanbelor.hl7v3.mapping.v3v2.pix;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;

import com.lanbelor.hl7v3.mapping.AbstractV3V2Mapper;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.v3v2.segments.MSHConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.QPDConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.RCPConverter;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;

/**
 * <p>Transforms a PRPA_IN201309UV02 Get Identifiers query
 * to an HL7v2 QBP^Q23 query:</p>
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
public class GetIdentifiersQueryMapper extends AbstractV3V2Mapper<PRPAIN201309UV02> {

	private static Message map(PRPAIN201309UV02 msg) throws MappingException {
		String version = "2.5";
		
		try {
			// The generic QBP_Qnn structure is used; MSH carries QBP^Q23^QBP_Q21.
			String rspClassName = DefaultModelClassFactory.getVersionPackageName(version) + "message.QBP_Qnn";
			Class<?> rspClass = Class.forName(rspClassName);
			Message out = (Message)rspClass.newInstance();
			
			Segment msh = (Segment) out.get("MSH");
			Segment qpd = (Segment) out.get("QPD");
			Segment rcp = (Segment) out.get("RCP");
			
			MSHConverter.convertMSH(msh, msg, "QBP", "Q23", "QBP_Q21");
			QPDConverter.convertQPD(qpd, msg);
			RCPConverter.convertRCP(rcp, msg);
			
			return out;
		} catch(HL7Exception | ReflectiveOperationException e) {
			MappingException e1 = new MappingException(e.getMessage(), e);
			e1.setStackTrace(e.getStackTrace());
			throw e1;
		}
	}
	
	@Override
	public Message map_v3v2(PRPAIN201309UV02 msg) throws MappingException {
		return map(msg);
	}
}
