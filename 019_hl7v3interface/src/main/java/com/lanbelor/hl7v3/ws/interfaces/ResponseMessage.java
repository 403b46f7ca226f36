/*
 * Adds the list of acknowledgements to the common message view.
 */
package com.lanbelor.hl7v3.ws.interfaces;

import java.util.List;

public interface ResponseMessage extends Message {
    List<? extends Acknowledgement> getAcknowledgement();
}
