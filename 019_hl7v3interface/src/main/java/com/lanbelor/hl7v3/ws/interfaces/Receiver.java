/*
 * Leads from a message's receiver entry to the receiving device.
 */
package com.lanbelor.hl7v3.ws.interfaces;

public interface Receiver {
    Device getDevice();
}
