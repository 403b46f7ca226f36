/*
 * Reads individual GT1 fields and turns them into HL7 v3 data types by passing the GT1 field
 * number to the shared datatype extractors. Most methods make a single call. The address and SSN
 * readers reduce their results to one value, and the start and end dates are returned as raw
 * strings.
 */
package com.lanbelor.hl7v3.mapping.v2v3.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.mapping.v2v3.datatype.AddressExtractor;
import com.lanbelor.hl7v3.mapping.v2v3.datatype.CodeExtractor;
import com.lanbelor.hl7v3.mapping.v2v3.datatype.IdentifierExtractor;
import com.lanbelor.hl7v3.mapping.v2v3.datatype.NameExtractor;
import com.lanbelor.hl7v3.mapping.v2v3.datatype.TelecomExtractor;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.TEL;

import java.util.List;

public class GT1Extractor {

	/**
	 * Reads every repetition of GT1-2 as identifiers.
	 */
	public static List<II> extractGuarantorNumber(Segment GT1) throws HL7Exception {
		return IdentifierExtractor.extractIds(GT1, 2, II.class);
	}

	public static List<PN> extractGuarantorName(Segment GT1, boolean mapAcDegreeAsSuffixQualifier,
			List<String> academicDegreePrefixes) throws HL7Exception {
		return NameExtractor.extractPatientNames(GT1, 3, mapAcDegreeAsSuffixQualifier,
				academicDegreePrefixes, PN.class);
	}

	/**
	 * Only the first address from GT1-5 is kept; a null or empty list gives null.
	 */
	public static AD extractGuarantorAddress(Segment GT1, boolean useStreetNameTag) throws HL7Exception {
		AD ret = null;
		List<AD> address = AddressExtractor.extractAddress(GT1, 5, useStreetNameTag);
		if (address != null && address.size() > 0)
			ret = address.get(0);
		return ret;
	}

	public static List<TEL> extractGuarantorHomeTelecom(Segment GT1, boolean useMultipleFields, 
			boolean useUnformattedTelephoneNumber)
			throws HL7Exception {
		return TelecomExtractor.extractHomeTelecom(GT1, 6, useMultipleFields, useUnformattedTelephoneNumber);
	}
	
	public static List<TEL> extractGuarantorBusinessTelecom(Segment GT1, boolean useMultipleFields, 
			boolean useUnformattedTelephoneNumber)
			throws HL7Exception {
		return TelecomExtractor.extractBusinessTelecom(GT1, 7, 
				useMultipleFields, useUnformattedTelephoneNumber);
	}

	/**
	 * Relationship (GT1-11) and language (GT1-36) read only the first repetition, index 0.
	 */
	public static CS extractGuarantorRelationshipCode(Segment GT1) throws HL7Exception {
		return CodeExtractor.extractCode(GT1, 11, 0, CS.class);
	}
	
	/**
	 * Reads only component 1, subcomponent 1 of the first GT1-12 repetition. When that is null no
	 * identifier is created, so the configured root alone never produces an II.
	 */
	public static II extractGuarantorSSN(Segment GT1, String socialSecurityNumberRoot)
			throws HL7Exception {
		II socialSecurityNumber = null;
		if (Terser.get(GT1, 12, 0, 1, 1) != null)
			socialSecurityNumber = IdentifierCreator.createIdentifier(
					socialSecurityNumberRoot, Terser.get(GT1, 12, 0, 1, 1));

		return socialSecurityNumber;
	}

	/**
	 * GT1-13 and GT1-14 are returned as the unparsed text of their first component, without date
	 * conversion.
	 */
	public static String extractStartDate(Segment GT1) throws HL7Exception {
		return Terser.get(GT1, 13, 0, 1, 1);
	}

	public static String extractEndDate(Segment GT1) throws HL7Exception {
		return Terser.get(GT1, 14, 0, 1, 1);
	}
	
	public static CS extractLanguage(Segment GT1) throws HL7Exception {
		return CodeExtractor.extractCode(GT1, 36, 0, CS.class);
	}
}
