/*
 * Reads and replaces the identifier of the message an acknowledgement targets.
 */
package com.lanbelor.hl7v3.ws.interfaces;

import com.lanbelor.hl7v3.ws.common.II;

public interface TargetMessage {
    II getId();
    void setId(II value);
}
