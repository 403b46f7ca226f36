package com.lanbelor.hl7v3.mapping.configuration;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.StreetTag;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.holder.AsOtherIdDomainHolder;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.holder.HL7v2MapperConfigurationHolder;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.ws.interfaces.Organization;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.bind.JAXBException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Class in charge of parsing the HL7 configuration file and to marshall the values in an 
 * HL7v2Mapper interface according.
 */
public class ConfigurationParser {

	/**
	 * Parse the configuration file at the given path
	 * @param filePath the path of the file
	 * @return an HL7v2MapperConfiguration containing the values of the configuration
	 * @throws Exception if an error occurs during the parsing (e.g. no file found at the given position)
	 */
	public static HL7v2MapperConfiguration parseConfigurationFile(String filePath) throws Exception{
		// A relative path is resolved against the process working directory.
		SAXBuilder builder = new SAXBuilder(); 
		Document confDocument = builder.build( new File(filePath) );
		return parseConfigurationFile(confDocument);
	}
	
	/**
	 * Parse the given configuration file, and get the values as an HL7v2MapperConfigurationHolder
	 * rather than an Object (Useful to get back a configuration easy to marshall with JAXB) 
	 * @param confDocument the configuration document to parse
	 * @return an HL7v2MapperConfigurationHolder containing the values of the configuration
	 */
	public static HL7v2MapperConfigurationHolder parseConfigurationFile(Document confDocument){
		
		HL7v2MapperConfigurationHolder configuration = null;
		if(confDocument != null && confDocument.getRootElement() != null)
		{
			configuration = new HL7v2MapperConfigurationHolder();
			Element variablesElement = confDocument.getRootElement().getChild("Values");
			Element domainsElement = confDocument.getRootElement().getChild("Domains");
			if(variablesElement != null){
				List<Element> elts = variablesElement.getChildren("Variable");
				if(elts != null){
					for(Element elt:elts){
						if(elt.getAttribute("name") != null && elt.getAttribute("value") != null){
							String attributeName = elt.getAttributeValue("name");
							String attributeValue = elt.getAttributeValue("value");
							// valueOf throws IllegalArgumentException for a value with no matching
							// StreetTag constant. This method does not catch it, so the whole
							// parse fails.
							if("STREET_PATH".equals(attributeName))
								configuration.setStreetTag(StreetTag.valueOf(attributeValue.toUpperCase()));
							else if("ACCOUNT_NUMBER_ROOT".equals(attributeName)){
								configuration.setAccountNumberRoot(attributeValue);
							}
							else if("SOCIAL_SECURITY_NUMBER_ROOT".equals(attributeName)){
								configuration.setSocialSecurityNumberRoot(attributeValue);
							}
							else if("USE_MUTILPLE_TELECOM_FIELDS".equals(attributeName)){
								// Boolean.parseBoolean gives true only for "true", ignoring case.
								// Any other text, e.g. "yes" or "1", gives false.
								configuration.setUseMultipleTelecomFields(Boolean.parseBoolean(attributeValue));
							}
							else if("USE_UNFORMATTED_TELECOM_NUMBER".equals(attributeName)){
								configuration.setUseUnformattedTelephoneNumber(Boolean.parseBoolean(attributeValue));
							}
							else if("ENABLE_PATIENT_ALIAS_MAPPING".equals(attributeName)){
								configuration.setPatientAliasMappingEnabled(Boolean.parseBoolean(attributeValue));
							}
							else if("ENABLE_PERSONAL_RELATIONSHIP_NAME_MAPPING".equals(attributeName)){
								configuration.setPersonalRelationshipNameMappingEnabled(Boolean.parseBoolean(attributeValue));
							}
							else if("PDQ_QUERY_ROOT".equals(attributeName)){
								configuration.setPdqQueryRoot(attributeValue);
							}
							else if("DEFAULT_ID_VALUES".equals(attributeName)){
								// Each matching Variable calls its setter again, in document
								// order.
								configuration.setDefaultIdValues(parseList(attributeValue));
							}
							else if("ENABLE_AC_DEGREE_AS_SUFFIX_QUALIFIER_MAPPING".equals(attributeName)){
								configuration.setAcademicDegreeAsSuffixQualifierMappingEnabled(Boolean.parseBoolean(attributeValue));
							}
							else if("AC_DEGREE_PREFIX_VALUES".equals(attributeName)){
								configuration.setAcDegreePrefixValues(parseList(attributeValue));
							}
						}
					}
				}
			}
			
			if(domainsElement != null){
				Element otherIdDomainsElement = domainsElement.getChild("OtherIdDomains");
				if(otherIdDomainsElement != null){
					List<Element> otherIdDomains = otherIdDomainsElement.getChildren("asOtherIdDomain");
					if(otherIdDomains != null){
						for(Element elt:otherIdDomains){
							AsOtherIdDomainHolder asOtherIdDomain = null;
							// A domain entry without an id element carrying a root attribute is
							// skipped. The scoping organization and its address are optional, and
							// each missing or blank field stays null.
							if(elt.getChild("id") != null && elt.getChild("id").getAttribute("root") != null){
								asOtherIdDomain = new AsOtherIdDomainHolder();
								asOtherIdDomain.setDomainRootID(elt.getChild("id").getAttributeValue("root"));
								if(elt.getChild("scopingOrganization") != null){
									Element scopingOrganization =  elt.getChild("scopingOrganization");
									if(scopingOrganization.getChild("id") != null && scopingOrganization.getChild("id").getAttribute("root") != null)
										asOtherIdDomain.setScopingOrganizationRootID(scopingOrganization.getChild("id").getAttributeValue("root"));
									asOtherIdDomain.setScopingOrganizationName(getChildValue(scopingOrganization,"name"));
									Element address = scopingOrganization.getChild("addr");
									if(address != null){
										asOtherIdDomain.setScopingOrganizationStreetAddressLine(getChildValue(address,"streetAddressLine"));
										asOtherIdDomain.setScopingOrganizationStreetName(getChildValue(address,"streetName"));
										asOtherIdDomain.setScopingOrganizationCity(getChildValue(address,"city"));
										asOtherIdDomain.setScopingOrganizationState(getChildValue(address,"state"));
										asOtherIdDomain.setScopingOrganizationPostalCode(getChildValue(address,"postalCode"));
										asOtherIdDomain.setScopingOrganizationCountry(getChildValue(address,"country"));
									}
								}
								// Domains are added in document order.
								configuration.addAsOtherIdDomain(asOtherIdDomain);
							}
						}
					}
				}
			}
		}
		return configuration;
	}
	
	/**
	 * The value is only returned if it exists and is not blank, else null is returned
	 * @param parent the parent containing the child to get the value
	 * @param elementName the name of the child to get its value
	 * @return the value of a given child element of the given parent.
	 */
	private static String getChildValue(Element parent,String elementName)
	{
		String ret = null;
		// Blankness is checked on the trimmed text, but the untrimmed text is returned. For
		// example, " A " yields " A ", while "   " yields null.
		if(parent != null && elementName != null && parent.getChild(elementName) != null && parent.getChild(elementName).getText() != null && parent.getChild(elementName).getText().trim().length() > 0)
			ret = parent.getChild(elementName).getText();
		return ret;
	}
	
	/**
	 * Parse the given '|' separated values into a list
	 * @param values the values to parse
	 * @return the parsed values as a list
	 */
	private static List<String> parseList(String values){
		// StringTokenizer drops empty tokens and does not trim them. For example, "a||b|" gives
		// [a, b], "a| b" gives [a, " b"], "" gives an empty list, and null gives null.
		List<String> ret = null;
		if(values != null){
			ret = new ArrayList<>();
			StringTokenizer tokens = new StringTokenizer(values,"|");
			while(tokens.hasMoreTokens())
				ret.add(tokens.nextToken());
		}
		return ret;
	}
		
	/**
	 * Reads Organization.xml from the working directory and prints the value of the first name. It
	 * fails with ClassCastException if the content is not an Organization whose first name is an
	 * EN.
	 */
	public static void main(String[] args) {
		Organization org;
		try {
			org = (Organization) MarshallerProvider.getPixManagerUnmarshaller().unmarshal(new File("Organization.xml"));
			System.out.println(org.getName().get(0).getValue());
		}
		catch (JAXBException e) {
			e.printStackTrace();
		}
	}
}
