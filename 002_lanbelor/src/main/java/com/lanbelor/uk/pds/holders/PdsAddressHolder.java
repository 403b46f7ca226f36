/*
 * Copies the use, postal code and street lines of a response address into a holder. A null address
 * gives an empty holder with use "", a null postal code and no lines.
 */
package com.lanbelor.uk.pds.holders;

import com.lanbelor.uk.pds.interfaces.PdsAddress;

import java.util.ArrayList;
import java.util.List;

import pds.interactions.getPatientDetailsResponse.ADNHSAddressType2;

/**
 * PDS address read from the response; the use is "" when the address has none.
 */
public class PdsAddressHolder implements PdsAddress {

	private String addressUse = "";
	private String postalCode;
	private final List<String> streetAddressLine = new ArrayList<>();

	public PdsAddressHolder(ADNHSAddressType2 addr) {
		if (addr != null) {
			if (addr.getUse() != null) {
				addressUse = addr.getUse();
			}
			postalCode = addr.getPostalCode();
			// Copies the elements into the holder's own list, so later changes to the source list
			// do not show here.
			streetAddressLine.addAll(addr.getStreetAddressLine());
		}
	}

	public String getAddressUse() {
		return addressUse;
	}

	public void setAddressUse(String addressUse) {
		this.addressUse = addressUse == null ? "" : addressUse;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	/**
	 * Returns the internal list itself, so callers' edits change the holder.
	 */
	public List<String> getStreetAddressLine() {
		return streetAddressLine;
	}

	/**
	 * Appends rather than replaces: two calls keep both lines, in call order.
	 */
	public void setStreetAddressLine(String line) {
		streetAddressLine.add(line);
	}
}
