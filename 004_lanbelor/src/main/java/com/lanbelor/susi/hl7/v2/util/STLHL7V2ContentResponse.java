/*
 * Fixes the handling to RESPONSE, so adding it skips ID indexing and context handling.
 */
package com.lanbelor.susi.hl7.v2.util;

import ca.uhn.hl7v2.model.Message;

public class STLHL7V2ContentResponse extends STLHL7V2Content {
    public STLHL7V2ContentResponse(Message content, String description) {
        super(content, description, STLHL7V2ContentHandling.RESPONSE);
    }
}
