/*
 * Reads single fields of an insurance segment and turns each into an HL7 v3 datatype or a raw
 * string, with one static method per field and no shared state between them. Plain fields are read
 * with Terser at the first repetition, first component and first subcomponent; composite fields go
 * to the code, identifier, name, address and telecom extractors with the field number. The
 * converter calls every method on the same segment and passes the results positionally to the
 * patient creator, so each method only decides how its own field becomes a value.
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
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.CD;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.ON;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.TEL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Extractor of relevant IN1 data
 *
 */
public class IN1Extractor {

    /**
     * Field 1 is read twice, once for the null check and once for parsing; a value such as "2"
     * gives 2, while a non-numeric value such as "A1" makes parseInt throw NumberFormatException,
     * which the converter turns into a MappingException.
     */
    public static Integer extractSetId(Segment IN1) throws NumberFormatException, HL7Exception {
        Integer ret = null;
        if (Terser.get(IN1 , 1, 0, 1, 1) != null) {
            ret = Integer.parseInt(Terser.get(IN1 , 1, 0, 1, 1));
        }
        return ret;
    }
    
    /**
     * Each coded entry of field 2 becomes an identifier built from its code system and code;
     * identifiers that come back null are skipped by addIfNotNull. The result is null when no
     * codes were found, but an empty list when codes exist and all identifiers were dropped.
     */
    public static List<II> extractInsurancePlanId(Segment IN1) throws HL7Exception {
        List<CD> codes = CodeExtractor.extractCodes(IN1, 2, CD.class);
        List<II> ret = null;
        if (codes != null) {
            ret = new ArrayList<>();
            for (CD code: codes) {
                CommandUtils.addIfNotNull(ret, IdentifierCreator.createIdentifier(code.getCodeSystem(), code.getCode()));
            }
        }
        return ret;
    }
    
    public static List<II> extractInsuranceCompanyId(Segment IN1) throws HL7Exception {
        return IdentifierExtractor.extractIds(IN1, 3, II.class);
    }

    public static List<ON> extractInsuranceCompanyName(Segment IN1) throws HL7Exception {
        return NameExtractor.extractOrganizationNames(IN1, 4);
    }

    public static List<AD> extractInsuranceCompanyAddress(Segment IN1, boolean useStreetNameTag) throws HL7Exception {
        return AddressExtractor.extractAddress(IN1, 5 , useStreetNameTag);
    }

    public static List<EN> extractInsuranceCompanyContactPersonName(Segment IN1, boolean mapAcDegreeAsSuffixQualifier, List<String> academicDegreePrefixes) throws HL7Exception {
        return NameExtractor.extractPatientNames(IN1, 6, mapAcDegreeAsSuffixQualifier, academicDegreePrefixes, EN.class);
    }

    /**
     * Field 7 is treated as a business telecom; the two flags are passed through unchanged and
     * choose how the numbers are read and formatted.
     */
    public static List<TEL> extractInsuranceCompanyContactPersonTelecom(Segment IN1, boolean useMultipleFields, boolean useUnformattedTelephoneNumber) throws HL7Exception {
        return TelecomExtractor.extractBusinessTelecom(IN1, 7, useMultipleFields, useUnformattedTelephoneNumber);
    }

    /**
     * The group number becomes a single identifier with a null first argument and the raw first
     * component as its value, wrapped in a fixed-size one-element list; an empty field gives null
     * rather than an empty list.
     */
    public static List<II> extractGroupNumber(Segment IN1) throws HL7Exception {
        List<II> ret = null;
        if (Terser.get(IN1, 8, 0, 1, 1) != null) {
            ret = Arrays.asList(IdentifierCreator.createIdentifier(null, Terser.get(IN1, 8, 0, 1, 1)));
        }
        return ret;
    }

    /**
     * The group name, and the plan and birth dates below, are returned as raw strings without
     * parsing or format checks.
     */
    public static String extractGroupName(Segment IN1) throws HL7Exception {
        return  Terser.get(IN1, 9, 0, 1, 1);
    }

    public static List<II> extractGroupEmpID(Segment IN1) throws HL7Exception {
        return IdentifierExtractor.extractIds(IN1, 10, II.class);
    }

    public static List<ON> extractGroupEmpName(Segment IN1) throws HL7Exception {
        return NameExtractor.extractOrganizationNames(IN1, 11);
    }

    public static String extractPlanEffectiveDate(Segment IN1) throws HL7Exception {
        return  Terser.get(IN1, 12, 0, 1, 1);
    }

    public static String extractPlanExpirationDate(Segment IN1) throws HL7Exception {
        return  Terser.get(IN1, 13, 0, 1, 1);
    }
    
    /**
     * Only the first component of field 15 is used, so any other parts of the coded value in that
     * field are ignored.
     */
    public static CD extractPlanType(Segment IN1) throws HL7Exception {
        return CodeCreator.createCode(Terser.get(IN1, 15, 0, 1, 1));
    }
    
    /**
     * Same name extraction as the contact person name in field 6, but field 16 yields PN instead
     * of EN.
     */
    public static List<PN> extractInsuredsName(Segment IN1, boolean mapAcDegreeAsSuffixQualifier, List<String> academicDegreePrefixes) throws HL7Exception {
        return NameExtractor.extractPatientNames(IN1, 16, mapAcDegreeAsSuffixQualifier, academicDegreePrefixes, PN.class);
    }
    
    public static CD extractInsuredsRelationshipToPatient(Segment IN1) throws HL7Exception {
        return CodeCreator.createCode(Terser.get(IN1, 17, 0, 1, 1));
    }
    
    public static String extractInsuredsBirthTime(Segment IN1) throws HL7Exception {
        return  Terser.get(IN1, 18, 0, 1, 1);
    }
    
    public static List<AD> extractInsuredsAddress(Segment IN1, boolean useStreetNameTag) throws HL7Exception {
        return AddressExtractor.extractAddress(IN1, 19,useStreetNameTag);
    }

    /**
     * The policy number in field 36 is returned as a code built from its first component, not as
     * an identifier.
     */
    public static CD extractPolicyNumber(Segment IN1) throws HL7Exception {
        return CodeCreator.createCode(Terser.get(IN1, 36, 0, 1, 1));
    }
}
