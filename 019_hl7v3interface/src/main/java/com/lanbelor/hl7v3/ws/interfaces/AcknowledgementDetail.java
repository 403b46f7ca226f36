/*
 * Read view of one acknowledgement detail: a coded value, text, location strings and the detail's
 * type code.
 */
package com.lanbelor.hl7v3.ws.interfaces;

import java.util.List;
import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.ED;
import com.lanbelor.hl7v3.ws.common.ST;

public interface AcknowledgementDetail {
    CE getCode();
    ED getText();
    List<ST> getLocation();
    AcknowledgementDetailType getTypeCode();
}
