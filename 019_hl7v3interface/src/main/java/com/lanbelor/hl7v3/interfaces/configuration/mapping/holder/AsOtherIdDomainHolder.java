/*
 * Mutable bean with one String per field and a plain getter and setter for each, without any
 * validation, so each value starts as null and stays null until it is set.
 * HL7v2MapperConfiguration returns a list of these beans, and HL7v2MapperConfigurationHolder
 * copies that list element by element. The beans themselves are shared, so a change made through a
 * setter is seen by every configuration that holds the same bean.
 */
package com.lanbelor.hl7v3.interfaces.configuration.mapping.holder;

/**
 * An "other id" domain of the configuration: the domain root and its scoping organization.
 */
public class AsOtherIdDomainHolder {

	/**
	 * Root of the other-id domain itself, kept apart from the root of the organization that scopes
	 * it.
	 */
	private String domainRootID;
	/**
	 * Root id of the scoping organization; the name and address fields below describe the same
	 * organization.
	 */
	private String scopingOrganizationRootID;
	private String scopingOrganizationName;
	/**
	 * Street address line and street name are separate fields, like the two address parts listed
	 * in StreetTag, and either may be left null.
	 */
	private String scopingOrganizationStreetAddressLine;
	private String scopingOrganizationStreetName;
	private String scopingOrganizationCity;
	private String scopingOrganizationState;
	private String scopingOrganizationPostalCode;
	private String scopingOrganizationCountry;

	public String getDomainRootID() {
		return domainRootID;
	}

	public void setDomainRootID(String domainRootID) {
		this.domainRootID = domainRootID;
	}

	public String getScopingOrganizationRootID() {
		return scopingOrganizationRootID;
	}

	public void setScopingOrganizationRootID(String scopingOrganizationRootID) {
		this.scopingOrganizationRootID = scopingOrganizationRootID;
	}

	public String getScopingOrganizationName() {
		return scopingOrganizationName;
	}

	public void setScopingOrganizationName(String scopingOrganizationName) {
		this.scopingOrganizationName = scopingOrganizationName;
	}

	public String getScopingOrganizationStreetAddressLine() {
		return scopingOrganizationStreetAddressLine;
	}

	public void setScopingOrganizationStreetAddressLine(String scopingOrganizationStreetAddressLine) {
		this.scopingOrganizationStreetAddressLine = scopingOrganizationStreetAddressLine;
	}

	public String getScopingOrganizationStreetName() {
		return scopingOrganizationStreetName;
	}

	public void setScopingOrganizationStreetName(String scopingOrganizationStreetName) {
		this.scopingOrganizationStreetName = scopingOrganizationStreetName;
	}

	public String getScopingOrganizationCity() {
		return scopingOrganizationCity;
	}

	public void setScopingOrganizationCity(String scopingOrganizationCity) {
		this.scopingOrganizationCity = scopingOrganizationCity;
	}

	public String getScopingOrganizationState() {
		return scopingOrganizationState;
	}

	public void setScopingOrganizationState(String scopingOrganizationState) {
		this.scopingOrganizationState = scopingOrganizationState;
	}

	public String getScopingOrganizationPostalCode() {
		return scopingOrganizationPostalCode;
	}

	public void setScopingOrganizationPostalCode(String scopingOrganizationPostalCode) {
		this.scopingOrganizationPostalCode = scopingOrganizationPostalCode;
	}

	public String getScopingOrganizationCountry() {
		return scopingOrganizationCountry;
	}

	public void setScopingOrganizationCountry(String scopingOrganizationCountry) {
		this.scopingOrganizationCountry = scopingOrganizationCountry;
	}
}
