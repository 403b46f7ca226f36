/*
 * Holds static two-way lookup tables between short code strings and HL7 FHIR R4 enumeration values
 * for gender, name use, address use, telecom use and telecom URI scheme. The static initializer
 * fills every table once, when the class loads. Each table is a Guava BiMap, so callers can look
 * up a code's value with get and a value's code through inverse().
 */
package com.lanbelor.fhir.mapping.r4;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import org.hl7.fhir.r4.model.Address;
import org.hl7.fhir.r4.model.ContactPoint;
import org.hl7.fhir.r4.model.Enumerations;
import org.hl7.fhir.r4.model.HumanName;

public class CodeMapping {

	/**
	 * A BiMap keeps values unique, so adding a second code for a value already present throws
	 * IllegalArgumentException unless forcePut is used.
	 */
	public static BiMap<String, Enumerations.AdministrativeGender> GENDER_MAPPING = HashBiMap.create();
	
	public static BiMap<String, HumanName.NameUse> NAME_USE_MAPPING = HashBiMap.create();
	
	public static BiMap<String, ContactPoint.ContactPointUse> TELECOM_USE_MAPPING = HashBiMap.create();
	
	public static BiMap<String, ContactPoint.ContactPointSystem> TELECOM_SCHEME_MAPPING = HashBiMap.create();
	
	public static BiMap<String, Address.AddressUse> ADDRESS_USE_MAPPING = HashBiMap.create();
	
	static {
		GENDER_MAPPING.put("M", Enumerations.AdministrativeGender.MALE);
		GENDER_MAPPING.put("F", Enumerations.AdministrativeGender.FEMALE);
		GENDER_MAPPING.put("U", Enumerations.AdministrativeGender.UNKNOWN);
		
		NAME_USE_MAPPING.put("L", HumanName.NameUse.OFFICIAL);
		NAME_USE_MAPPING.put("P", HumanName.NameUse.NICKNAME);
		NAME_USE_MAPPING.put("C", HumanName.NameUse.USUAL);
		NAME_USE_MAPPING.put("T", HumanName.NameUse.TEMP);
		NAME_USE_MAPPING.put("ANON", HumanName.NameUse.ANONYMOUS);
		NAME_USE_MAPPING.put("OLD", HumanName.NameUse.OLD);
		NAME_USE_MAPPING.put("M", HumanName.NameUse.MAIDEN);
		
		// "H" and "OLD" here map to the same uses as in TELECOM_USE_MAPPING; the maps are
		// separate, so reusing a key across them does not clash.
		ADDRESS_USE_MAPPING.put("H", Address.AddressUse.HOME);
		ADDRESS_USE_MAPPING.put("WP", Address.AddressUse.WORK);
		ADDRESS_USE_MAPPING.put("TMP", Address.AddressUse.TEMP);
		ADDRESS_USE_MAPPING.put("OLD", Address.AddressUse.OLD);
		
		TELECOM_USE_MAPPING.put("H", ContactPoint.ContactPointUse.HOME);
		TELECOM_USE_MAPPING.put("WP", ContactPoint.ContactPointUse.WORK);
		TELECOM_USE_MAPPING.put("TMP", ContactPoint.ContactPointUse.TEMP);
		TELECOM_USE_MAPPING.put("OLD", ContactPoint.ContactPointUse.OLD);
		TELECOM_USE_MAPPING.put("MC", ContactPoint.ContactPointUse.MOBILE);
		
		// Keys are URI scheme names without the colon, e.g. "tel" gives PHONE, and
		// inverse().get(EMAIL) gives "mailto".
		TELECOM_SCHEME_MAPPING.put("mailto", ContactPoint.ContactPointSystem.EMAIL);
		TELECOM_SCHEME_MAPPING.put("tel", ContactPoint.ContactPointSystem.PHONE);
		TELECOM_SCHEME_MAPPING.put("fax", ContactPoint.ContactPointSystem.FAX);
		TELECOM_SCHEME_MAPPING.put("http", ContactPoint.ContactPointSystem.URL);
	}
	
}
