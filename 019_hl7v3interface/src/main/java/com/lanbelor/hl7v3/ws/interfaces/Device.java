/*
 * Gives a device's identifiers and the agent role it plays, wrapped in a JAXBElement.
 */
package com.lanbelor.hl7v3.ws.interfaces;

import java.util.List;
import javax.xml.bind.JAXBElement;
import com.lanbelor.hl7v3.ws.common.II;

public interface Device {
    List<II> getId();
    JAXBElement<? extends Agent> getAsAgent();
}
