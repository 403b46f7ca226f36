package com.lanbelor.hl7v3.mapping;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.holder.HL7v2MapperConfigurationHolder;
import com.lanbelor.hl7v3.mapping.configuration.ConfigurationParser;

import java.io.InputStream;
import java.util.Arrays;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * This Abstract class define the model of a Mapper class
 */
public abstract class AbstractMapper {

	private static HL7v2MapperConfigurationHolder defaultConfiguration;
	
	/**
	 * the HL7v2 mapper configuration of this mapper 
	 */
	private HL7v2MapperConfiguration mapperConfiguration;

	
	static{
		try(InputStream in = AbstractMapper.class.getResourceAsStream("/conf/mapperConf.xml")){
			SAXBuilder builder = new SAXBuilder(); 
			// Any failure while reading or parsing the resource is swallowed below, leaving
			// defaultConfiguration null.
			Document configurationFile = builder.build(in);
			defaultConfiguration = ConfigurationParser.parseConfigurationFile(configurationFile);
		}
		catch (Exception e) {
			// Errors while loading the default configuration are ignored
		}
	}
	
	/**
	 * Load the HL7v2 mapper configuration file to use for this mapping (i.e. for this mapping instance)
	 * @param filePath the path of the configuration file to load
	 * @throws Exception If an error occurs when loading the configuration 
	 */
	public void loadConfiguration(String filePath) throws Exception{
		mapperConfiguration = ConfigurationParser.parseConfigurationFile(filePath);
	}
	
	/**
	 * Load the given HL7v2 mapper configuration (i.e. use this configuration for the future call to map_v2v3 of this instance)
	 * @param configurationFile the configuration file to load for this mapper
	 * @throws Exception If an error occurs when loading the configuration  
	 */
	public void loadConfiguration(Document configurationFile) throws Exception{
		mapperConfiguration = ConfigurationParser.parseConfigurationFile(configurationFile);
	}
	
	/**
	 * Set the HL7v2 mapper configuration of the current mapper instance 
	 * @param mapperConfiguration the configuration to set
	 */
	public void setMapperConfiguration(HL7v2MapperConfiguration mapperConfiguration){
		this.mapperConfiguration = mapperConfiguration;
	}
	
	/**
	 * @return the HL7v2MapperConfiguration of this instance
	 */
	protected HL7v2MapperConfiguration getMapperConfiguration(){
		// A configuration set on this instance takes precedence; otherwise the shared default is
		// used.
		return (mapperConfiguration==null)?getDefaultMapperConfiguration():mapperConfiguration;
	}
	
	/**
	 * @return The default HL7v2MapperConfiguration
	 */
	public static HL7v2MapperConfigurationHolder getDefaultMapperConfiguration() {
		// A new holder object is created on every call, wrapping whatever defaultConfiguration
		// holds, including null.
		return new HL7v2MapperConfigurationHolder(defaultConfiguration); 
	}
	
	/**
	 * Returns the name of the first direct child group, in getNames() order, whose own names
	 * include segmentName. Only one level is searched. Returns null when nothing matches or either
	 * argument is null.
	 */
	protected String getGroupName(Group msg, String segmentName)throws HL7Exception{
		String ret = null;
		if(msg != null && segmentName != null){
			for(String name:msg.getNames()){
				if(msg.isGroup(name)){
					if(Arrays.asList(((Group)msg.get(name)).getNames()).contains(segmentName)){
						ret = name;
						break;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Any exception from getAll or from the copy to Segment[] yields null, so callers get null
	 * both when the structure is absent and when the lookup fails.
	 */
	protected Segment[] getAllOptional(Group msg,String segmentName)throws HL7Exception{
		Segment[] ret = null;
		try{
			Structure[] all = msg.getAll(segmentName);
			ret = Arrays.copyOf(all, all.length, Segment[].class);
		}
		catch (Exception e) {
		}
	
		return ret;
	}

}
