package com.lanbelor.hl7v3.mapping;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.v2v3.updater.XPathUpdater;
import com.lanbelor.hl7v3.ws.interfaces.Message;

import java.util.List;

/**
 * This class is used for generic typing of the mappers
 * 
 * @param <T> the type of V3 message resulting from the mapping
 */
public abstract class AbstractV2V3Mapper<T extends Message> extends AbstractMapper{
	
	/**
	 * Actually do the mapping process
	 * @param msg the V2 message to map
	 * @param configuration the HL7v2 mapper configuration to use for the mapping process
	 * @return the resulting v3 typed message
	 * @throws Exception
	 */
	protected abstract T map(ca.uhn.hl7v2.model.Message msg,HL7v2MapperConfiguration configuration)throws Exception;
	
	/**
	 * Uses this instance's configuration, or the default one, and wraps any exception from map
	 * into a MappingException.
	 */
	public T map_v2v3(ca.uhn.hl7v2.model.Message msg) throws MappingException {
		T ret = null;
		try {
			ret = map(msg,getMapperConfiguration());
			}
		catch (Exception e) {
			throw new MappingException("An error Occured when mapping the message",e);
		}
		return ret;
	}

	/**
	 * Field updates run only after a successful mapping. A null list skips post-processing.
	 */
	public T map_v2v3(ca.uhn.hl7v2.model.Message msg,List<Pair<String, String>> updatableFields) throws MappingException {
		T ret = map_v2v3(msg);
		if(updatableFields != null)
			XPathUpdater.postProcessMessage(ret, updatableFields);
		return ret;
	}
}
