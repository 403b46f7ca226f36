/*
 * Read view of a patient role: identifiers, status code and the person, wrapped in a JAXBElement.
 * Implementations without addresses or telecoms inherit defaults that return empty, immutable
 * lists.
 */
package com.lanbelor.hl7v3.ws.interfaces;

import java.util.Collections;
import java.util.List;
import javax.xml.bind.JAXBElement;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.TEL;

public interface Patient {
    List<II> getId();
    CS getStatusCode();
    JAXBElement<? extends Person> getPatientPerson();
    /** PRPA_MT201304UV02.Patient has no addr/telecom. */
    default List<AD> getAddr() { return Collections.emptyList(); }
    default List<TEL> getTelecom() { return Collections.emptyList(); }
}
