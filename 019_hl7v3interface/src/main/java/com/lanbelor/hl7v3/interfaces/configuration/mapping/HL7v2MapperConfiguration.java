/*
 * Read-only view of the HL7 v2 mapping settings: the roots for account, social security and PDQ
 * query ids, boolean switches for the telecom, alias, relationship-name and academic-degree
 * mappings, two value lists, and the other-id domains as AsOtherIdDomainHolder beans.
 */
package com.lanbelor.hl7v3.interfaces.configuration.mapping;

import java.util.List;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.holder.AsOtherIdDomainHolder;

/**
 * Settings of the HL7 v2 <-> v3 mappers.
 */
public interface HL7v2MapperConfiguration {

	StreetTag getStreetTag();

	String getAccountNumberRoot();

	String getSocialSecurityNumberRoot();

	boolean isUseMultipleTelecomFields();

	boolean isUseUnformattedTelephoneNumber();

	boolean isPatientAliasMappingEnabled();

	boolean isPersonalRelationshipNameMappingEnabled();

	String getPdqQueryRoot();

	List<String> getDefaultIdValues();

	boolean isAcademicDegreeAsSuffixQualifierMappingEnabled();

	List<String> getAcDegreePrefixValues();

	List<AsOtherIdDomainHolder> getAsOtherIdDomains();
}
