/*
 * Fixes the handling to ONLY_LOG, so the message is logged with no context handling.
 */
package com.lanbelor.susi.hl7.v2.util;

import ca.uhn.hl7v2.model.Message;

public class STLHL7V2ContentLog extends STLHL7V2Content {
    public STLHL7V2ContentLog(Message content, String description) {
        super(content, description, STLHL7V2ContentHandling.ONLY_LOG);
    }
}
