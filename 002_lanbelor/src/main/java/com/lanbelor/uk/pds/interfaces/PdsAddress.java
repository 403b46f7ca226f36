/*
 * Contract for a postal address: its use, postal code, and street lines read back as a list.
 */
package com.lanbelor.uk.pds.interfaces;

import java.util.List;

public interface PdsAddress {
	public String getAddressUse();
	public void setAddressUse(String addressUse);
	public String getPostalCode();
	public void setPostalCode(String postalCode);
	public List<String> getStreetAddressLine();
	public void setStreetAddressLine(String streetAddressLine);
}
