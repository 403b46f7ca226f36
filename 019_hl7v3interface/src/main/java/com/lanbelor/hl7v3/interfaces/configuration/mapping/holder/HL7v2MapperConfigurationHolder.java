/*
 * Mutable implementation of HL7v2MapperConfiguration whose getters return the fields as stored and
 * whose setters replace them. A configuration is built either empty, through the no-arg
 * constructor followed by the setters, or as a copy of another configuration. The other-id domain
 * list is the one exception to setter access: it is final and created once, it is filled by the
 * copy constructor or addAsOtherIdDomain, and getAsOtherIdDomains hands it out live.
 */
package com.lanbelor.hl7v3.interfaces.configuration.mapping.holder;

import java.util.ArrayList;
import java.util.List;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.StreetTag;

/**
 * A plain bean holding an HL7v2MapperConfiguration.
 */
public class HL7v2MapperConfigurationHolder implements HL7v2MapperConfiguration {

	private StreetTag streetTag;
	private String accountNumberRoot;
	private String socialSecurityNumberRoot;
	private boolean useMultipleTelecomFields;
	private boolean useUnformattedTelephoneNumber;
	private boolean patientAliasMappingEnabled;
	private boolean personalRelationshipNameMappingEnabled;
	private String pdqQueryRoot;
	/**
	 * Stored by reference through the setter or the copy constructor; null is kept as null.
	 */
	private List<String> defaultIdValues;
	private boolean academicDegreeAsSuffixQualifierMappingEnabled;
	private List<String> acDegreePrefixValues;
	/**
	 * Never null, so callers of getAsOtherIdDomains need no null check; there is no setter, and
	 * only addAsOtherIdDomain and the copy constructor add to it.
	 */
	private final List<AsOtherIdDomainHolder> asOtherIdDomains = new ArrayList<>();

	/**
	 * Leaves streetTag and the String and list fields null, and every boolean false, until the
	 * setters run.
	 */
	public HL7v2MapperConfigurationHolder() {
	}

	/**
	 * Copies the given configuration; a null one leaves every value unset.
	 */
	public HL7v2MapperConfigurationHolder(HL7v2MapperConfiguration source) {
		// With a null source the result is the same as from the no-arg constructor: null fields,
		// false switches and an empty domain list.
		if (source != null) {
			streetTag = source.getStreetTag();
			accountNumberRoot = source.getAccountNumberRoot();
			socialSecurityNumberRoot = source.getSocialSecurityNumberRoot();
			useMultipleTelecomFields = source.isUseMultipleTelecomFields();
			useUnformattedTelephoneNumber = source.isUseUnformattedTelephoneNumber();
			patientAliasMappingEnabled = source.isPatientAliasMappingEnabled();
			personalRelationshipNameMappingEnabled = source.isPersonalRelationshipNameMappingEnabled();
			pdqQueryRoot = source.getPdqQueryRoot();
			// The list object returned by the source is stored as is, so this holder and anyone
			// else holding that list see the same changes.
			defaultIdValues = source.getDefaultIdValues();
			academicDegreeAsSuffixQualifierMappingEnabled = source.isAcademicDegreeAsSuffixQualifierMappingEnabled();
			acDegreePrefixValues = source.getAcDegreePrefixValues();
			// Unlike the two value lists, the domains are copied into this holder's own list, so
			// adding a domain here leaves the source untouched while the beans stay shared; a null
			// list from the source leaves the list empty.
			if (source.getAsOtherIdDomains() != null)
				asOtherIdDomains.addAll(source.getAsOtherIdDomains());
		}
	}

	@Override
	public StreetTag getStreetTag() {
		return streetTag;
	}

	public void setStreetTag(StreetTag streetTag) {
		this.streetTag = streetTag;
	}

	@Override
	public String getAccountNumberRoot() {
		return accountNumberRoot;
	}

	public void setAccountNumberRoot(String accountNumberRoot) {
		this.accountNumberRoot = accountNumberRoot;
	}

	@Override
	public String getSocialSecurityNumberRoot() {
		return socialSecurityNumberRoot;
	}

	public void setSocialSecurityNumberRoot(String socialSecurityNumberRoot) {
		this.socialSecurityNumberRoot = socialSecurityNumberRoot;
	}

	@Override
	public boolean isUseMultipleTelecomFields() {
		return useMultipleTelecomFields;
	}

	public void setUseMultipleTelecomFields(boolean useMultipleTelecomFields) {
		this.useMultipleTelecomFields = useMultipleTelecomFields;
	}

	@Override
	public boolean isUseUnformattedTelephoneNumber() {
		return useUnformattedTelephoneNumber;
	}

	public void setUseUnformattedTelephoneNumber(boolean useUnformattedTelephoneNumber) {
		this.useUnformattedTelephoneNumber = useUnformattedTelephoneNumber;
	}

	@Override
	public boolean isPatientAliasMappingEnabled() {
		return patientAliasMappingEnabled;
	}

	public void setPatientAliasMappingEnabled(boolean patientAliasMappingEnabled) {
		this.patientAliasMappingEnabled = patientAliasMappingEnabled;
	}

	@Override
	public boolean isPersonalRelationshipNameMappingEnabled() {
		return personalRelationshipNameMappingEnabled;
	}

	public void setPersonalRelationshipNameMappingEnabled(boolean personalRelationshipNameMappingEnabled) {
		this.personalRelationshipNameMappingEnabled = personalRelationshipNameMappingEnabled;
	}

	@Override
	public String getPdqQueryRoot() {
		return pdqQueryRoot;
	}

	public void setPdqQueryRoot(String pdqQueryRoot) {
		this.pdqQueryRoot = pdqQueryRoot;
	}

	@Override
	public List<String> getDefaultIdValues() {
		return defaultIdValues;
	}

	public void setDefaultIdValues(List<String> defaultIdValues) {
		this.defaultIdValues = defaultIdValues;
	}

	@Override
	public boolean isAcademicDegreeAsSuffixQualifierMappingEnabled() {
		return academicDegreeAsSuffixQualifierMappingEnabled;
	}

	public void setAcademicDegreeAsSuffixQualifierMappingEnabled(boolean academicDegreeAsSuffixQualifierMappingEnabled) {
		this.academicDegreeAsSuffixQualifierMappingEnabled = academicDegreeAsSuffixQualifierMappingEnabled;
	}

	@Override
	public List<String> getAcDegreePrefixValues() {
		return acDegreePrefixValues;
	}

	public void setAcDegreePrefixValues(List<String> acDegreePrefixValues) {
		this.acDegreePrefixValues = acDegreePrefixValues;
	}

	@Override
	public List<AsOtherIdDomainHolder> getAsOtherIdDomains() {
		// Returns the internal list itself, so a caller that adds or removes through it changes
		// this configuration.
		return asOtherIdDomains;
	}

	public void addAsOtherIdDomain(AsOtherIdDomainHolder asOtherIdDomain) {
		// Appends without checking for null or duplicates; adding the same bean twice keeps it
		// twice.
		asOtherIdDomains.add(asOtherIdDomain);
	}
}
