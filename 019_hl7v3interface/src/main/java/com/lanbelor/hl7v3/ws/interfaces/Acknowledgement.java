/*
 * Read view of an acknowledgement: type code, target message and detail entries.
 */
package com.lanbelor.hl7v3.ws.interfaces;

import java.util.List;
import com.lanbelor.hl7v3.ws.common.CS;

public interface Acknowledgement {
    CS getTypeCode();
    TargetMessage getTargetMessage();
    List<? extends AcknowledgementDetail> getAcknowledgementDetail();
}
