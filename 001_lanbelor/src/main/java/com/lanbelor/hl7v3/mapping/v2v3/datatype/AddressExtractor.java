package com.lanbelor.hl7v3.mapping.v2v3.datatype;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.ADXP;
import com.lanbelor.hl7v3.ws.common.AdxpAdditionalLocator;
import com.lanbelor.hl7v3.ws.common.AdxpCity;
import com.lanbelor.hl7v3.ws.common.AdxpCountry;
import com.lanbelor.hl7v3.ws.common.AdxpPostalCode;
import com.lanbelor.hl7v3.ws.common.AdxpState;
import com.lanbelor.hl7v3.ws.common.AdxpStreetAddressLine;
import com.lanbelor.hl7v3.ws.common.AdxpStreetName;
import com.lanbelor.hl7v3.ws.common.ObjectFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.xml.bind.JAXBElement;

/**
 * Reads HL7 v2 addresses (XAD) as HL7 v3 addresses.
 */
public class AddressExtractor {

	private static final ObjectFactory FACTORY = new ObjectFactory();

	/** XAD-7 address type to HL7 v3 address use */
	private static final Map<String, String> ADDRESS_USE = new HashMap<>();

	static {
		ADDRESS_USE.put("H", "H");
		ADDRESS_USE.put("B", "WP");
		ADDRESS_USE.put("O", "WP");
		ADDRESS_USE.put("C", "TMP");
		ADDRESS_USE.put("M", "PST");
		ADDRESS_USE.put("BDL", "BAD");
	}

	/**
	 * @param useStreetNameTag true to put the street (XAD-1) into streetName, false into
	 *                         streetAddressLine
	 * @return the addresses of every repetition of the field
	 */
	public static List<AD> extractAddress(Segment seg, int field, boolean useStreetNameTag) throws HL7Exception {
		List<AD> ret = new ArrayList<>();
		for (int rep = 0; rep < seg.getField(field).length; rep++) {
			String[] xad = new String[6];
			for (int component = 0; component < xad.length; component++)
				xad[component] = Terser.get(seg, field, rep, component + 1, 1);
			AD address = address(xad, useStreetNameTag);
			if (!address.getContent().isEmpty()) {
				String use = ADDRESS_USE.get(Terser.get(seg, field, rep, 7, 1));
				if (use != null)
					address.getUse().add(use);
				ret.add(address);
			}
		}
		return ret;
	}

	/**
	 * @param xad XAD-1 to XAD-6 (street, other designation, city, state, postal code, country; null: none)
	 * @param useStreetNameTag true to put the street into streetName, false into streetAddressLine
	 * @return their address parts
	 */
	public static AD address(String[] xad, boolean useStreetNameTag) {
		AD address = new AD();
		if (useStreetNameTag)
			add(address, xad[0], new AdxpStreetName(), FACTORY::createADStreetName);
		else
			add(address, xad[0], new AdxpStreetAddressLine(), FACTORY::createADStreetAddressLine);
		add(address, xad[1], new AdxpAdditionalLocator(), FACTORY::createADAdditionalLocator);
		add(address, xad[2], new AdxpCity(), FACTORY::createADCity);
		add(address, xad[3], new AdxpState(), FACTORY::createADState);
		add(address, xad[4], new AdxpPostalCode(), FACTORY::createADPostalCode);
		add(address, xad[5], new AdxpCountry(), FACTORY::createADCountry);
		return address;
	}

	private static <P extends ADXP> void add(AD address, String value, P part, Function<P, JAXBElement<P>> element) {
		if (value != null) {
			part.setValue(value);
			address.getContent().add(element.apply(part));
		}
	}
}
