/*
 * Reads individual fields of a next-of-kin segment and turns each into an HL7 v3 datatype or raw
 * string, one static method per field with no shared state. Simple fields are read with Terser
 * from the first repetition, component and subcomponent. Composite fields are delegated to the
 * code, identifier, name, address and telecom extractors, and the converter combines the results
 * positionally.
 */
package com.lanbelor.hl7v3.mapping.v2v3.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.mapping.v2v3.datatype.AddressExtractor;
import com.lanbelor.hl7v3.mapping.v2v3.datatype.CodeExtractor;
import com.lanbelor.hl7v3.mapping.v2v3.datatype.IdentifierExtractor;
import com.lanbelor.hl7v3.mapping.v2v3.datatype.NameExtractor;
import com.lanbelor.hl7v3.mapping.v2v3.datatype.TelecomExtractor;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.ON;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.TEL;

import java.util.ArrayList;
import java.util.List;

/**
 * Extraction of relevant data from the NK1 segment
 *
 */
public class NK1Extractor {

    /**
     * Start and end dates come from fields 8 and 9 as unparsed strings.
     */
    public static String extractStartDate(Segment nk1) throws HL7Exception {
        return Terser.get(nk1 , 8, 0, 1, 1);
    }

    public static String extractEndDate(Segment nk1) throws HL7Exception {
        return Terser.get(nk1,9,0,1,1);
    }

    /**
     * Only the first repetition of field 3 is read.
     */
    public static CE extractRelationshipCode(Segment nk1) throws HL7Exception {
        return CodeExtractor.extractCode(nk1, 3, 0, CE.class);
    }

    public static List<AD> extractAddress(Segment nk1, boolean useStreetNameTag) throws HL7Exception {
        return AddressExtractor.extractAddress(nk1, 4 , useStreetNameTag);
    }

    public static List<PN> extractNames(Segment nk1, boolean mapAcDegreeAsSuffixQualifier, List<String> academicDegreePrefixes) throws HL7Exception {
        return NameExtractor.extractPatientNames(nk1, 2, mapAcDegreeAsSuffixQualifier, academicDegreePrefixes, PN.class);
    }

    /**
     * Home numbers from field 5 come first, followed by business numbers from field 6. Unlike most
     * methods here, the result is never null; it is an empty list when neither field has numbers.
     */
    public static List<TEL> extractTelecom(Segment nk1, boolean useMultipleFields, boolean useUnformattedTelephoneNumber) throws HL7Exception {
        List<TEL> telecom = new ArrayList<>();
        
        List<TEL> homeTelecom = TelecomExtractor.extractHomeTelecom(nk1, 5, useMultipleFields, useUnformattedTelephoneNumber);
        if (homeTelecom != null && homeTelecom.size() > 0) {
            telecom.addAll(homeTelecom);
        }
        
        List<TEL> businessTelecom = TelecomExtractor.extractBusinessTelecom(nk1, 6, useMultipleFields, useUnformattedTelephoneNumber);
        if (businessTelecom != null && businessTelecom.size() > 0) {
            telecom.addAll(businessTelecom);
        }
        return telecom;
    }

    public static CE extractContactRole(Segment nk1) throws HL7Exception {
        return CodeExtractor.extractCode(nk1, 7, 0, CE.class);
    }

    /**
     * Only the first repetition of field 12 is used, so the converter receives at most one
     * employee number.
     */
    public static II extractAssociatedPartiesEmployeeNumber(Segment nk1) throws HL7Exception {
        return IdentifierExtractor.extractId(nk1, 12, 0, II.class);
    }
    
    public static CE extractLanguage(Segment nk1) throws HL7Exception {
        return CodeExtractor.extractCode(nk1, 20, 0, CE.class);
    }
    
    /**
     * Gender is built only from the first component of field 15.
     */
    public static CE extractGender(Segment nk1) throws HL7Exception {
        return CodeCreator.createCode(Terser.get(nk1, 15, 0, 1, 1), CE.class);
    }
    
    /**
     * A job code is created only when components 1 and 2 of field 11 are both present; for example
     * "ENG^Engineer" yields a code built from both parts, while a bare "ENG" yields null.
     */
    public static CE extractAssociatedPartiesJobCode(Segment nk1) throws HL7Exception {
        CE code = null;
        if (Terser.get(nk1, 11, 0, 1, 1) != null && Terser.get(nk1, 11, 0, 2, 1) != null) {
            code = CodeCreator.createCode(Terser.get(nk1, 11, 0, 1, 1), Terser.get(nk1, 11, 0, 2, 1), CE.class);
        }
        return code;
    }
    
    public static String extractBirthTime(Segment nk1) throws HL7Exception {
        return Terser.get(nk1, 16, 0, 1, 1);
    }
    
    /**
     * The converter checks the result of this method to choose between the organization and person
     * shapes.
     */
    public static List<ON> extractOrganizationNames(Segment nk1) throws HL7Exception {
        return NameExtractor.extractOrganizationNames(nk1, 13);
    }
    
    /**
     * The contact person's name, telecom and address are read from fields 30, 31 and 32; telecom
     * in field 31 is always treated as home telecom.
     */
    public static List<PN> extractContactPersonNames(Segment nk1, boolean mapAcDegreeAsSuffixQualifier, List<String> academicDegreePrefixes) throws HL7Exception {
        return NameExtractor.extractPatientNames(nk1, 30, mapAcDegreeAsSuffixQualifier, academicDegreePrefixes, PN.class);
    }
    
    public static List<AD> extractContactPersonAddress(Segment nk1, boolean useStreetNameTag) throws HL7Exception {
        return AddressExtractor.extractAddress(nk1, 32, useStreetNameTag);
    }
    
    public static List<TEL> extractContactPersonTelecom(Segment nk1, boolean useMultipleFields, boolean useUnformattedTelephoneNumber) throws HL7Exception {
        return TelecomExtractor.extractHomeTelecom(nk1, 31, useMultipleFields, useUnformattedTelephoneNumber);
    }
    
    /**
     * The SSN is read from the first component of field 37 and paired with the configured root; an
     * empty field gives null, so no identifier is created.
     */
    public static II extractSocialSecurityNumber(Segment nk1, String socialSecurityNumberRoot) throws HL7Exception {
        II socialSecurityNumber = null;
        if (Terser.get(nk1, 37, 0, 1, 1) != null) {
            socialSecurityNumber = IdentifierCreator.createIdentifier(socialSecurityNumberRoot, Terser.get(nk1, 37, 0, 1, 1));
        }
        return socialSecurityNumber;
    }
}
