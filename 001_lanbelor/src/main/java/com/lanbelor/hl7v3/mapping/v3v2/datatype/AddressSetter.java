package com.lanbelor.hl7v3.mapping.v3v2.datatype;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.StreetTag;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.ADXP;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

/**
 * Writes HL7v3 addresses into the repetitions of a v2 XAD field.
 */
public class AddressSetter {

	/**
	 * XAD-1.1 street (streetName when the tag is STREETNAME, else streetAddressLine; the other one when it is
	 * missing), XAD-1.3 house number, XAD-2 additional locator, XAD-3 city, XAD-4 state, XAD-5 postal code and
	 * XAD-6 country. Repetitions start at 0.
	 */
	public static void setAddresses(Segment seg, int field, List<AD> addresses, StreetTag streetTag) throws HL7Exception {
		int rep = 0;
		if(addresses != null) {
			for(AD address: addresses) {
				if(address != null) {
					setAddress(seg, field, rep, address, streetTag);
					rep++;
				}
			}
		}
	}

	public static void setAddress(Segment seg, int field, int repetition, AD address, StreetTag streetTag) throws HL7Exception {
		Map<String, String> parts = new HashMap<String, String>();
		for(Serializable part: address.getContent()) {
			if(part instanceof JAXBElement && ((JAXBElement<?>) part).getValue() instanceof ADXP) {
				String text = ((ADXP) ((JAXBElement<?>) part).getValue()).getValue();
				String type = ((JAXBElement<?>) part).getName().getLocalPart();
				if(text != null && text.trim().length() > 0 && !parts.containsKey(type))
					parts.put(type, text);
			}
		}
		String street = StreetTag.STREETNAME.equals(streetTag) ? parts.get("streetName") : parts.get("streetAddressLine");
		if(street == null)
			street = StreetTag.STREETNAME.equals(streetTag) ? parts.get("streetAddressLine") : parts.get("streetName");
		Terser.set(seg, field, repetition, 1, 1, street);
		if(parts.get("houseNumber") != null)
			Terser.set(seg, field, repetition, 1, 3, parts.get("houseNumber"));
		Terser.set(seg, field, repetition, 2, 1, parts.get("additionalLocator"));
		Terser.set(seg, field, repetition, 3, 1, parts.get("city"));
		Terser.set(seg, field, repetition, 4, 1, parts.get("state"));
		Terser.set(seg, field, repetition, 5, 1, parts.get("postalCode"));
		Terser.set(seg, field, repetition, 6, 1, parts.get("country"));
	}
}
