/*
 * Chooses the HL7v2 mapper for an incoming HL7v3 message by its exact runtime class, using a
 * static table filled once when the class loads. map_v3v2 runs the shared, registered mapper
 * instance directly. getMapper instead builds a fresh instance of the same mapper class, so a
 * caller can configure it without touching the shared one. Both return null when the message is
 * null or its class has no entry.
 */
package com.lanbelor.hl7v3.mapping.v3v2;

import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201303UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;

public class GenericMapper {
	/**
	 * Keyed by concrete message class. A subclass of a registered type gets no match, because
	 * lookups use getClass() and do not walk the class hierarchy.
	 */
	protected static java.util.Hashtable<Class<? extends com.lanbelor.hl7v3.ws.interfaces.Message>, com.lanbelor.hl7v3.mapping.AbstractV3V2Mapper<?>> HL7_V3V2_MAPPER = new java.util.Hashtable<Class<? extends com.lanbelor.hl7v3.ws.interfaces.Message>, com.lanbelor.hl7v3.mapping.AbstractV3V2Mapper<?>>();
	
	static {
		HL7_V3V2_MAPPER.put(PRPAIN201301UV02.class, new com.lanbelor.hl7v3.mapping.v3v2.pix.RecordAddedMapper());
		HL7_V3V2_MAPPER.put(PRPAIN201302UV02.class, new com.lanbelor.hl7v3.mapping.v3v2.pix.RecordRevisedMapper());
		HL7_V3V2_MAPPER.put(PRPAIN201303UV02.class, new com.lanbelor.hl7v3.mapping.v3v2.pix.RecordNullifiedMapper());
		HL7_V3V2_MAPPER.put(PRPAIN201304UV02.class, new com.lanbelor.hl7v3.mapping.v3v2.pix.DuplicatesResolvedMapper());
		HL7_V3V2_MAPPER.put(PRPAIN201305UV02.class, new com.lanbelor.hl7v3.mapping.v3v2.pdq.FindCandidatesQueryMapper());
		HL7_V3V2_MAPPER.put(PRPAIN201306UV02.class, new com.lanbelor.hl7v3.mapping.v3v2.pdq.FindCandidatesQueryResponseMapper());
		HL7_V3V2_MAPPER.put(PRPAIN201309UV02.class, new com.lanbelor.hl7v3.mapping.v3v2.pix.GetIdentifiersQueryMapper());
		HL7_V3V2_MAPPER.put(PRPAIN201310UV02.class, new com.lanbelor.hl7v3.mapping.v3v2.pix.GetIdentifiersQueryResponseMapper());
	}
	
	public static ca.uhn.hl7v2.model.Message map_v3v2(com.lanbelor.hl7v3.ws.interfaces.Message msg) throws com.lanbelor.hl7v3.mapping.MappingException {
		ca.uhn.hl7v2.model.Message ret = null;
		if(msg != null) {
			// The raw type lets the message be passed without a cast; the table pairs each key
			// class with the mapper for that same type, which keeps the types matched.
			com.lanbelor.hl7v3.mapping.AbstractV3V2Mapper m = HL7_V3V2_MAPPER.get(msg.getClass());
			if(m != null) {
				ret = m.map_v3v2(msg);
			}
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	public static <T extends com.lanbelor.hl7v3.ws.interfaces.Message> com.lanbelor.hl7v3.mapping.AbstractV3V2Mapper<T> getMapper(com.lanbelor.hl7v3.ws.interfaces.Message msg) throws com.lanbelor.hl7v3.mapping.MappingException {
		com.lanbelor.hl7v3.mapping.AbstractV3V2Mapper<T> ret = null;
		if(msg != null) {
			com.lanbelor.hl7v3.mapping.AbstractV3V2Mapper<?> m = HL7_V3V2_MAPPER.get(msg.getClass());
			if(m != null) {
				try {
					// The mapper class needs an accessible no-argument constructor; if reflection
					// fails, the error is wrapped in a MappingException.
					ret = (com.lanbelor.hl7v3.mapping.AbstractV3V2Mapper<T>) m.getClass().newInstance();
				} catch (InstantiationException | IllegalAccessException e) {
					throw new com.lanbelor.hl7v3.mapping.MappingException(e);
				}
			}
		}
		return ret;
	}
	
}
