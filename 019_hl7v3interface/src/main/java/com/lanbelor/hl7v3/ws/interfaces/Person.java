/*
 * Read view of the person behind a patient: identifiers, names, telecoms, gender, birth data,
 * addresses, marital, religious, race and ethnic codes, other-ID groups and languages. Single
 * codes return one object and repeatable elements return lists. The wildcard element types let an
 * implementation return lists of its own subtypes.
 */
package com.lanbelor.hl7v3.ws.interfaces;

import java.util.List;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.BL;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.INT;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.TEL;
import com.lanbelor.hl7v3.ws.common.TS;

public interface Person {
    List<? extends II> getId();
    List<PN> getName();
    List<TEL> getTelecom();
    CE getAdministrativeGenderCode();
    TS getBirthTime();
    BL getMultipleBirthInd();
    INT getMultipleBirthOrderNumber();
    List<AD> getAddr();
    CE getMaritalStatusCode();
    CE getReligiousAffiliationCode();
    List<CE> getRaceCode();
    List<CE> getEthnicGroupCode();
    List<? extends OtherIDs> getAsOtherIDs();
    List<? extends LanguageCommunication> getLanguageCommunication();
}
