/*
 * Contract for a contact record: a use value plus separate getters and setters for each home,
 * business, emergency, mobile and pager number or address.
 */
package com.lanbelor.uk.pds.interfaces;

public interface PdsTelecom {
	public String getUse();
	public void setUse(String use);
	public String getHomePhone();
	public void setHomePhone(String homePhone);
	public String getHomeEmail();
	public void setHomeEmail(String homeEmail);
	public String getHomeFax();
	public void setHomeFax(String homeFax);
	public String getBusinessPhone();
	public void setBusinessPhone(String businessPhone);
	public String getBusinessEmail();
	public void setBusinessEmail(String businessEmail);
	public String getBusinessFax();
	public void setBusinessFax(String businessFax);
	public String getEmergencyContactPhone();
	public void setEmergencyContactPhone(String emergencyContactPhone);
	public String getMobilePhone();
	public void setMobilePhone(String mobilePhone);
	public String getPagerPhone();
	public void setPagerPhone(String pagerPhone);
	/**
	 * The useable low and high values are read-only here, with hasLow and hasHigh to test whether
	 * each is present.
	 */
	public String getUseableLow();
	public String getUseableHigh();
	public boolean hasLow();
	public boolean hasHigh();
}
