package com.lanbelor.hl7v3.mapping;

import com.lanbelor.hl7v3.ws.interfaces.Message;

/**
 * This class is used for generic typing of the v3 to v2 mappers
 * 
 * @param <T> the type of V3 message the mapper reads
 */
public abstract class AbstractV3V2Mapper<T extends Message> extends AbstractMapper{

	/**
	 * Map the given v3 message to a new HL7 v2 message, using this instance's configuration or the default one
	 * @param msg the V3 message to map
	 * @return the resulting v2 message
	 * @throws MappingException if the message can't be mapped
	 */
	public abstract ca.uhn.hl7v2.model.Message map_v3v2(T msg) throws MappingException;
}
