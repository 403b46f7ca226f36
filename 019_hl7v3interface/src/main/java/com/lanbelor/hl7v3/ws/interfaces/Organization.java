/*
 * Exposes an organization's identifiers and its names, each an EN or a subtype of it.
 */
package com.lanbelor.hl7v3.ws.interfaces;

import java.util.List;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.II;

public interface Organization {
    List<II> getId();
    List<? extends EN> getName();
}
