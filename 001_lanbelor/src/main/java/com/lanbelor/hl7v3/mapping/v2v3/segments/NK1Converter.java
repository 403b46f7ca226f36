/*
 * Maps one next-of-kin segment onto a contact party of the patient creator, choosing between two
 * argument shapes. When the segment has organization names, the party is passed with its
 * organization names, employee number, job code and contact-person names. Otherwise it is passed
 * as a person with names, gender, birth time and language. Both shapes share start and end dates,
 * role, address and telecom. The social security number and employee number are read once up
 * front, and every slot the chosen shape does not use is filled with null. Parse errors are
 * rethrown as MappingException.
 */
package com.lanbelor.hl7v3.mapping.v2v3.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.StreetTag;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.MappingUtils;
import com.lanbelor.hl7v3.messages.creators.interfaces.PatientCreator;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.ON;

import java.util.Arrays;
import java.util.List;

/**
 * Converter of NK1 segment into Contact Party of a HL7 v3 patient
 *
 */
public class NK1Converter {

	/**
	 * Converter of NK1 segment into Contact Party of a HL7 v3 patient
	 * 
	 * @param seg Next of Kin / Associated Parties segment (NK1)
	 * @param patientCreator The creator receiving the contact party
	 * @param mapperConfiguration The mapping configuration
	 * @throws MappingException Thrown in case of problem with mapping
	 */
    public static void convertNK1(Segment seg, PatientCreator<?> patientCreator, HL7v2MapperConfiguration mapperConfiguration) throws MappingException {
        try {
            // All three arguments are checked before any field is read, so a null segment, creator
            // or configuration fails here and not inside an extractor.
            MappingUtils.requireNonNull(Arrays.asList(seg, patientCreator, mapperConfiguration));
            
            // The root for the social security identifier comes from the configuration, so the
            // same segment value can map to different identifier roots depending on setup.
            II ssn = NK1Extractor.extractSocialSecurityNumber(seg, mapperConfiguration.getSocialSecurityNumberRoot());
            
            II employerNumber = NK1Extractor.extractAssociatedPartiesEmployeeNumber(seg);
            
            
            // The presence of at least one organization name decides the shape; a null or empty
            // list sends the segment down the person branch.
            List<ON> organizationName = NK1Extractor.extractOrganizationNames(seg);
            if (organizationName != null && organizationName.size() > 0) {
                // Organization shape: organization names are read again from the segment, and the
                // single employee number and SSN are wrapped into one-element lists or passed as
                // null. The contact person's name, address and telecom fill the slots after them,
                // and the last seven arguments are null.
                patientCreator.addContactParty(
                        NK1Extractor.extractStartDate(seg),
                        NK1Extractor.extractEndDate(seg), 
                        NK1Extractor.extractContactRole(seg),  // CodeRole
                        NK1Extractor.extractAddress(seg, StreetTag.STREETNAME.equals(mapperConfiguration.getStreetTag())),
                        NK1Extractor.extractTelecom(seg, mapperConfiguration.isUseMultipleTelecomFields(),mapperConfiguration.isUseUnformattedTelephoneNumber()),
                        NK1Extractor.extractOrganizationNames(seg),
                        employerNumber != null ? Arrays.asList(employerNumber) : null, 
                        NK1Extractor.extractAssociatedPartiesJobCode(seg), // positionCode
                        ssn != null ? Arrays.asList(ssn) : null, // ID  
                        NK1Extractor.extractContactPersonAddress(seg, StreetTag.STREETNAME.equals(mapperConfiguration.getStreetTag())),
                        NK1Extractor.extractContactPersonTelecom(seg, mapperConfiguration.isUseMultipleTelecomFields(),mapperConfiguration.isUseUnformattedTelephoneNumber()),
                        NK1Extractor.extractContactPersonNames(seg, mapperConfiguration.isAcademicDegreeAsSuffixQualifierMappingEnabled(), mapperConfiguration.getAcDegreePrefixValues()), // name
                        null,
                        null,
                        null,
                        null,
                        null,
                        null, 
                        null);
            }
            else {
                // Person shape: the slots for organization data are null, the SSN is passed in a
                // later slot, and the person's own names, gender, birth time and language are
                // filled in, along with the contact person's address and telecom.
                patientCreator.addContactParty(
                        NK1Extractor.extractStartDate(seg),
                        NK1Extractor.extractEndDate(seg), 
                        NK1Extractor.extractContactRole(seg),
                        NK1Extractor.extractAddress(seg, StreetTag.STREETNAME.equals(mapperConfiguration.getStreetTag())),
                        NK1Extractor.extractTelecom(seg, mapperConfiguration.isUseMultipleTelecomFields(),mapperConfiguration.isUseUnformattedTelephoneNumber()),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        ssn != null ? Arrays.asList(ssn) : null,
                        NK1Extractor.extractNames(seg, mapperConfiguration.isAcademicDegreeAsSuffixQualifierMappingEnabled(), mapperConfiguration.getAcDegreePrefixValues()), // name
                        NK1Extractor.extractGender(seg),
                        NK1Extractor.extractBirthTime(seg),
                        NK1Extractor.extractContactPersonAddress(seg, StreetTag.STREETNAME.equals(mapperConfiguration.getStreetTag())), // contactAddress
                        NK1Extractor.extractContactPersonTelecom(seg, mapperConfiguration.isUseMultipleTelecomFields(),mapperConfiguration.isUseUnformattedTelephoneNumber()), // contactTelecom
                        NK1Extractor.extractLanguage(seg)
                        );
            }
        }
        catch(HL7Exception e) {
            // Only HL7Exception is wrapped here; other runtime exceptions raised by the extractors
            // propagate unchanged.
            throw new MappingException(e);
        }
    }
}
