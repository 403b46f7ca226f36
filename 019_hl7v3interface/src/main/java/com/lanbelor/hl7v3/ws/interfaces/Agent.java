/*
 * Gives the organization an agent represents, wrapped in a JAXBElement.
 */
package com.lanbelor.hl7v3.ws.interfaces;

import javax.xml.bind.JAXBElement;

public interface Agent {
    JAXBElement<? extends Organization> getRepresentedOrganization();
}
