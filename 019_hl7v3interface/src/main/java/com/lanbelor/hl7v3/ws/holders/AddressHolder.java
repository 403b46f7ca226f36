/*
 * Sorts the parts of an AD's mixed content into one list of strings per part type, so callers read
 * city, state and other parts without walking JAXB content. The single-value getters return the
 * first part of each kind, or null.
 */
package com.lanbelor.hl7v3.ws.holders;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXBElement;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.AdxpCity;
import com.lanbelor.hl7v3.ws.common.AdxpCountry;
import com.lanbelor.hl7v3.ws.common.AdxpPostalCode;
import com.lanbelor.hl7v3.ws.common.AdxpState;
import com.lanbelor.hl7v3.ws.common.AdxpStreetAddressLine;
import com.lanbelor.hl7v3.ws.common.AdxpStreetName;
import com.lanbelor.hl7v3.ws.common.ADXP;

/** Splits the mixed content of an AD into its typed parts. */
public class AddressHolder {
    private final List<String> city = new ArrayList<>(), country = new ArrayList<>(), state = new ArrayList<>(),
            postalCode = new ArrayList<>(), streetAddressLine = new ArrayList<>(), streetName = new ArrayList<>();
    private final List<String> use = new ArrayList<>();

    public AddressHolder(AD ad) {
        // A null AD leaves every list empty, so each single-value getter returns null.
        if (ad == null) return;
        use.addAll(ad.getUse());
        for (Serializable s : ad.getContent()) {
            // Content items may be JAXBElement-wrapped parts or plain text between parts. Only
            // ADXP values go on; plain text is skipped.
            Object v = s instanceof JAXBElement ? ((JAXBElement<?>) s).getValue() : s;
            if (!(v instanceof ADXP)) continue;
            String t = ((ADXP) v).getValue();
            // Parts of any other ADXP subclass fall through the chain and are dropped. A second
            // city, for example, goes to getCityList but not to getCity.
            if (v instanceof AdxpCity) city.add(t);
            else if (v instanceof AdxpCountry) country.add(t);
            else if (v instanceof AdxpState) state.add(t);
            else if (v instanceof AdxpPostalCode) postalCode.add(t);
            else if (v instanceof AdxpStreetAddressLine) streetAddressLine.add(t);
            else if (v instanceof AdxpStreetName) streetName.add(t);
        }
    }

    private static String first(List<String> l) { return l.isEmpty() ? null : l.get(0); }
    public String getCity() { return first(city); }
    public String getCountry() { return first(country); }
    public String getState() { return first(state); }
    public String getPostalCode() { return first(postalCode); }
    public String getStreetAddressLine() { return first(streetAddressLine); }
    public String getStreetName() { return first(streetName); }
    /**
     * These lists are the holder's own, so changes made through them show in later calls.
     */
    public List<String> getCityList() { return city; }
    public List<String> getStateList() { return state; }
    public List<String> getPostalCodeList() { return postalCode; }
    public List<String> getStreetAddressLineList() { return streetAddressLine; }
    public List<String> getStreetNameList() { return streetName; }
    public List<String> getUse() { return use; }
}
