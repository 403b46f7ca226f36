/*
 * Stand-in for the maker's FHIR creator library (outside code, not part of this project): builds an R4
 * Address.
 */
package com.lanbelor.fhir.creator.r4.datatype;

import org.hl7.fhir.r4.model.Address;

public class AddressCreator {

	private AddressCreator() {
	}

	/**
	 * Null values are left out.
	 */
	public static Address createAddress(String[] lines, String city, String district, String postalCode, String country, Address.AddressUse use) {
		Address address = new Address();
		if (lines != null) {
			for (String line : lines) {
				address.addLine(line);
			}
		}
		address.setCity(city);
		address.setDistrict(district);
		address.setPostalCode(postalCode);
		address.setCountry(country);
		if (use != null) {
			address.setUse(use);
		}
		return address;
	}
}
