/*
 * Read view of a control act: its identifiers, its code and any reason codes.
 */
package com.lanbelor.hl7v3.ws.interfaces;

import java.util.List;
import com.lanbelor.hl7v3.ws.common.CD;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.II;

public interface ControlActProcess {
    List<II> getId();
    CD getCode();
    List<CE> getReasonCode();
}
