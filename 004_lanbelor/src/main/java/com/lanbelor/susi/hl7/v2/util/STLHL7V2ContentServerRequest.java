/*
 * Fixes the handling to SERVER_REQUEST, so adding it takes the STL context from the incoming
 * MSH-14-1 where none is set yet.
 */
package com.lanbelor.susi.hl7.v2.util;

import ca.uhn.hl7v2.model.Message;

public class STLHL7V2ContentServerRequest extends STLHL7V2Content {
    public STLHL7V2ContentServerRequest(Message content, String description) {
        super(content, description, STLHL7V2ContentHandling.SERVER_REQUEST);
    }
}
