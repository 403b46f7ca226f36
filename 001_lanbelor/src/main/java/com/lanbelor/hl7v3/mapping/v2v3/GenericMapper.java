package com.lanbelor.hl7v3.mapping.v2v3;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.mapping.AbstractV2V3Mapper;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.v2v3.pdq.FindCandidatesQueryMapper;
import com.lanbelor.hl7v3.mapping.v2v3.pdq.FindCandidatesQueryResponseMapper;
import com.lanbelor.hl7v3.mapping.v2v3.pix.AcknowledgementMapper;
import com.lanbelor.hl7v3.mapping.v2v3.pix.DuplicatesResolvedMapper;
import com.lanbelor.hl7v3.mapping.v2v3.pix.GetIdentifiersQueryMapper;
import com.lanbelor.hl7v3.mapping.v2v3.pix.GetIdentifiersQueryResponseMapper;
import com.lanbelor.hl7v3.mapping.v2v3.pix.RecordAddedMapper;
import com.lanbelor.hl7v3.mapping.v2v3.pix.RecordNullifiedMapper;
import com.lanbelor.hl7v3.mapping.v2v3.pix.RecordRevisedMapper;
import com.lanbelor.hl7v3.ws.interfaces.Message;

import java.util.Hashtable;

/**
 * This class is a generic mapper in charge of selecting the appropriate 
 * mapper for a given V2 Message and do the mapping
 */
public class GenericMapper {

	/**
	 * Keyed by message type and trigger event (MSH-9-1_MSH-9-2), else by the V2 message structure
	 * as returned by Message.getName() (see lookup). Each entry is a single mapper instance shared
	 * by every caller of map_v2v3.
	 */
	protected static Hashtable<String, AbstractV2V3Mapper<?>> HL7_V2V3_MAPPER = new Hashtable<>();
	
	static{
		HL7_V2V3_MAPPER.put("ADT_A01", new RecordAddedMapper());
		HL7_V2V3_MAPPER.put("ADT_A08", new RecordRevisedMapper());
		HL7_V2V3_MAPPER.put("ADT_A23", new RecordNullifiedMapper());
		HL7_V2V3_MAPPER.put("ACK", new AcknowledgementMapper());
		HL7_V2V3_MAPPER.put("ADT_A40", new DuplicatesResolvedMapper());
		HL7_V2V3_MAPPER.put("QBP_Q21", new FindCandidatesQueryMapper());
		HL7_V2V3_MAPPER.put("RSP_K21", new FindCandidatesQueryResponseMapper());
		HL7_V2V3_MAPPER.put("QBP_Q23", new GetIdentifiersQueryMapper());
		HL7_V2V3_MAPPER.put("RSP_K23", new GetIdentifiersQueryResponseMapper());
	}
	
	/**
	 * Do the mapping process to convert the given V2 message 
	 * into a V3 message according. Only the V2 messages registered
	 * in HL7_V2V3_MAPPER are handled; null is returned for the others.
	 * @param msg the V2 message to map
	 * @return the V3 mapped message
	 * @throws MappingException if an error occurs during the mapping
	 */
	public static Message map_v2v3(ca.uhn.hl7v2.model.Message msg)throws MappingException{
		Message ret = null;
		if(msg != null){
			// Messages whose name is not registered return null rather than throwing. The shared
			// mapper uses its own configuration, or the default one.
			AbstractV2V3Mapper<?> mapper = lookup(msg);
			if(mapper != null)
				ret = mapper.map_v2v3(msg);
		}
		return ret;
	}
	
	/**
	 * @param msg the message to get its corresponding mapper
	 * @return a new instance of the mapper corresponding to the given V2 Message
	 * (Returns null if there is no mapper for this message)
	 */
	@SuppressWarnings("unchecked")
	public static <T extends com.lanbelor.hl7v3.ws.interfaces.Message> AbstractV2V3Mapper<T> getMapper(ca.uhn.hl7v2.model.Message msg)throws MappingException{
		AbstractV2V3Mapper<T> ret = null;
		if(msg != null){
			// The registered instance serves only as a type template. A fresh instance is returned
			// so that setting a configuration on it does not change the shared mapper.
			AbstractV2V3Mapper<?> mapper = lookup(msg);
			if(mapper != null){
				try {
					// Class.newInstance requires an accessible no-argument constructor. Otherwise
					// the failure is rethrown as a MappingException.
					ret = (AbstractV2V3Mapper<T>) mapper.getClass().newInstance();
				} 
				catch (InstantiationException | IllegalAccessException e) {
					throw new MappingException(e);
				}
			}
		}
		return ret;
	}

	/**
	 * @return the mapper registered for MSH-9-1_MSH-9-2 (e.g. ADT_A08), else the one for the
	 * message structure (e.g. ADT_A01 for ADT^A04), or null
	 */
	private static AbstractV2V3Mapper<?> lookup(ca.uhn.hl7v2.model.Message msg) throws MappingException {
		try {
			Segment msh = (Segment) msg.get("MSH");
			AbstractV2V3Mapper<?> mapper = HL7_V2V3_MAPPER.get(Terser.get(msh, 9, 0, 1, 1) + "_" + Terser.get(msh, 9, 0, 2, 1));
			return mapper != null ? mapper : HL7_V2V3_MAPPER.get(msg.getName());
		}
		catch (HL7Exception e) {
			throw new MappingException(e);
		}
	}
}
