package com.lanbelor.hl7v3.mapping.v2v3.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.StreetTag;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.MappingUtils;
import com.lanbelor.hl7v3.messages.creators.interfaces.PatientCreator;

import java.util.Arrays;

/**
 * Converter of HL7 v2 patient insurance segment (IN1) into Covered Party participation
 * part of a HL7 v3 patient
 *
 */
public class IN1Converter {

	/**
	 * Convert IN1 segment into Covered Party participation part of a HL7 v3 patient
	 * 
	 * @param seg Insurance Data segment (IN1)
	 * @param patientCreator The creator receiving the covered party
	 * @param mapperConfiguration The mapping configuration
	 * @throws MappingException Thrown in case of problem with mapping
	 */
    public static void convertIN1(Segment seg, PatientCreator<?> patientCreator, HL7v2MapperConfiguration mapperConfiguration) throws MappingException {
        // Arguments are checked before any extraction, so a null argument fails here and not
        // partway through building the covered party.
        try {
            MappingUtils.requireNonNull(Arrays.asList(seg, patientCreator, mapperConfiguration));
            // The arguments are positional and do not follow IN1 field order. Plan type (IN1-15)
            // and policy number (IN1-36) come before company id (IN1-3). The constant-first equals
            // makes a null street tag count as false.
            patientCreator.addCoveredParty(IN1Extractor.extractSetId(seg), IN1Extractor.extractInsurancePlanId(seg), IN1Extractor.extractPlanType(seg), 
                    IN1Extractor.extractPolicyNumber(seg), IN1Extractor.extractInsuranceCompanyId(seg), IN1Extractor.extractInsuranceCompanyName(seg), 
                    IN1Extractor.extractInsuranceCompanyAddress(seg, StreetTag.STREETNAME.equals(mapperConfiguration.getStreetTag())), 
                    IN1Extractor.extractInsuranceCompanyContactPersonTelecom(seg, mapperConfiguration.isUseMultipleTelecomFields(), mapperConfiguration.isUseUnformattedTelephoneNumber()), 
                    IN1Extractor.extractInsuranceCompanyContactPersonName(seg, mapperConfiguration.isAcademicDegreeAsSuffixQualifierMappingEnabled(), mapperConfiguration.getAcDegreePrefixValues()), 
                    IN1Extractor.extractGroupNumber(seg), IN1Extractor.extractGroupName(seg), IN1Extractor.extractPlanEffectiveDate(seg), IN1Extractor.extractPlanExpirationDate(seg), 
                    IN1Extractor.extractInsuredsName(seg, mapperConfiguration.isAcademicDegreeAsSuffixQualifierMappingEnabled(), mapperConfiguration.getAcDegreePrefixValues()), 
                    IN1Extractor.extractInsuredsAddress(seg, StreetTag.STREETNAME.equals(mapperConfiguration.getStreetTag())), 
                    IN1Extractor.extractInsuredsBirthTime(seg), IN1Extractor.extractInsuredsRelationshipToPatient(seg), IN1Extractor.extractGroupEmpID(seg), IN1Extractor.extractGroupEmpName(seg));
        }
        catch(HL7Exception | NumberFormatException e) {
            // NumberFormatException is caught because extractSetId parses IN1-1. A non-numeric set
            // id therefore ends the whole conversion as a MappingException.
            throw new MappingException(e);
        }
    }
}
