/*
 * Fixes the handling to CLIENT_REQUEST, so adding it stamps MSH-14-1 with a new sub-reference.
 */
package com.lanbelor.susi.hl7.v2.util;

import ca.uhn.hl7v2.model.Message;

public class STLHL7V2ContentClientRequest extends STLHL7V2Content {
    public STLHL7V2ContentClientRequest(Message content, String description) {
        super(content, description, STLHL7V2ContentHandling.CLIENT_REQUEST);
    }
}
