/*
 * Maps one GT1 segment onto a guarantor entry of a patient creator. It reads each part through
 * GT1Extractor and takes the address, telecom and name options from the mapper configuration.
 */
package com.lanbelor.hl7v3.mapping.v2v3.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.StreetTag;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.MappingUtils;
import com.lanbelor.hl7v3.messages.creators.interfaces.PatientCreator;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.TEL;

import java.util.Arrays;
import java.util.List;

public class GT1Converter {

	public static void convertGT1(Segment seg, PatientCreator<?> patientCreator,
			HL7v2MapperConfiguration mapperConfiguration) throws MappingException {
		try {
			MappingUtils.requireNonNull(Arrays.asList(seg, patientCreator, mapperConfiguration));
			
			//Temporarily store G language, Gurantor SSN, and Guarantor Home Telecom
			CS languageCode = GT1Extractor.extractLanguage(seg);
			// The SSN identifier uses the configured root and is null when GT1-12 has no value.
			II personSSN = GT1Extractor.extractGuarantorSSN(seg, mapperConfiguration.getSocialSecurityNumberRoot());
			
			List<TEL> homeTelecom = GT1Extractor.extractGuarantorHomeTelecom(
					seg, 
					mapperConfiguration.isUseMultipleTelecomFields(), 
					mapperConfiguration.isUseUnformattedTelephoneNumber());
			
			// Single values are adapted to the creator's list parameters. Only the first home
			// telecom is passed, and the SSN and language are wrapped in one-element lists, or
			// passed as null when absent. The street-name flag is true only when the configured
			// StreetTag equals STREETNAME.
			patientCreator.addGuarantor(
					GT1Extractor.extractGuarantorNumber(seg), 
					GT1Extractor.extractGuarantorAddress(
							seg, 
							StreetTag.STREETNAME.equals(
									mapperConfiguration.getStreetTag())), 
					homeTelecom != null && homeTelecom.size() > 0 ? homeTelecom.get(0) : null, 
					GT1Extractor.extractStartDate(seg), 
					GT1Extractor.extractEndDate(seg),
					personSSN != null ? Arrays.asList(personSSN) : null, 
					GT1Extractor.extractGuarantorName(
							seg, 
							mapperConfiguration
							.isAcademicDegreeAsSuffixQualifierMappingEnabled(), 
							mapperConfiguration.getAcDegreePrefixValues()), 
					languageCode != null ? Arrays.asList(languageCode) : null, 
					GT1Extractor.extractGuarantorRelationshipCode(seg));				
			
		} catch (HL7Exception e) {
			// HL7 read errors are rethrown as MappingException.
			throw new MappingException(e);
		}
	}
}
