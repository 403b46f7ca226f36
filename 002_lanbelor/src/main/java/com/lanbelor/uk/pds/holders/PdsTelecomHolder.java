/*
 * Reads one telecom entry and stores its address, without scheme, in at most one of nine contact
 * fields, chosen by the URI scheme and the use codes. All other contact fields stay null. The raw
 * use and the useable period's low and high values are kept as given.
 */
package com.lanbelor.uk.pds.holders;

import com.lanbelor.uk.pds.interfaces.PdsTelecom;

import pds.interactions.getPatientDetailsResponse.TEL;

/**
 * Sorts a PDS telecom by its URI scheme (tel:, mailto:, fax:) and use code (HP/H home, WP work, MC mobile,
 * PG pager, EC emergency) into one getter, with the scheme stripped. No use counts as home.
 */
public class PdsTelecomHolder implements PdsTelecom {

	private String use;
	private String homePhone;
	private String homeEmail;
	private String homeFax;
	private String businessPhone;
	private String businessEmail;
	private String businessFax;
	private String emergencyContactPhone;
	private String mobilePhone;
	private String pagerPhone;
	private String useableLow;
	private String useableHigh;

	public PdsTelecomHolder(TEL tel) {
		// A null entry or value leaves every field null, and hasLow and hasHigh return false.
		if (tel == null || tel.getValue() == null) {
			return;
		}
		use = tel.getUse();
		if (tel.getUseablePeriod() != null) {
			useableLow = tel.getUseablePeriod().getLow() != null ? tel.getUseablePeriod().getLow().getValue() : null;
			useableHigh = tel.getUseablePeriod().getHigh() != null ? tel.getUseablePeriod().getHigh().getValue() : null;
		}
		String value = tel.getValue();
		int colon = value.indexOf(':');
		// Without a colon, or with one at index 0, the whole value is the address and the scheme
		// counts as tel. For example, "MAILTO:a@b" gives scheme mailto and address a@b, and
		// "01134960000" gives tel and itself.
		String scheme = colon > 0 ? value.substring(0, colon).toLowerCase() : "tel";
		String address = colon > 0 ? value.substring(colon + 1) : value;
		// Padding with spaces lets contains match whole codes in a space-separated list. "H WP"
		// becomes " H WP ", which matches " WP ", while a code such as "WPX" does not.
		String uses = " " + (use == null ? "" : use.toUpperCase()) + " ";
		boolean work = uses.contains(" WP ");

		// Any scheme other than mailto or fax, including tel and unknown ones, is filed as a
		// phone.
		switch (scheme) {
		case "mailto":
			if (work) businessEmail = address; else homeEmail = address;
			break;
		case "fax":
			if (work) businessFax = address; else homeFax = address;
			break;
		default:
			// The order sets which code wins when several are given: "WP MC" is stored as mobile,
			// not business. Home takes HP, H, no use or any other code.
			if (uses.contains(" MC ")) mobilePhone = address;
			else if (uses.contains(" PG ")) pagerPhone = address;
			else if (uses.contains(" EC ")) emergencyContactPhone = address;
			else if (work) businessPhone = address;
			else homePhone = address;
		}
	}

	public String getUse() { return use; }
	public void setUse(String use) { this.use = use; }
	public String getHomePhone() { return homePhone; }
	public void setHomePhone(String homePhone) { this.homePhone = homePhone; }
	public String getHomeEmail() { return homeEmail; }
	public void setHomeEmail(String homeEmail) { this.homeEmail = homeEmail; }
	public String getHomeFax() { return homeFax; }
	public void setHomeFax(String homeFax) { this.homeFax = homeFax; }
	public String getBusinessPhone() { return businessPhone; }
	public void setBusinessPhone(String businessPhone) { this.businessPhone = businessPhone; }
	public String getBusinessEmail() { return businessEmail; }
	public void setBusinessEmail(String businessEmail) { this.businessEmail = businessEmail; }
	public String getBusinessFax() { return businessFax; }
	public void setBusinessFax(String businessFax) { this.businessFax = businessFax; }
	public String getEmergencyContactPhone() { return emergencyContactPhone; }
	public void setEmergencyContactPhone(String emergencyContactPhone) { this.emergencyContactPhone = emergencyContactPhone; }
	public String getMobilePhone() { return mobilePhone; }
	public void setMobilePhone(String mobilePhone) { this.mobilePhone = mobilePhone; }
	public String getPagerPhone() { return pagerPhone; }
	public void setPagerPhone(String pagerPhone) { this.pagerPhone = pagerPhone; }
	public String getUseableLow() { return useableLow; }
	public String getUseableHigh() { return useableHigh; }
	public boolean hasLow() { return useableLow != null; }
	public boolean hasHigh() { return useableHigh != null; }
}
