/*
 * Pairs a set of extra identifiers with the organization that scopes them.
 */
package com.lanbelor.hl7v3.ws.interfaces;

import java.util.List;
import com.lanbelor.hl7v3.ws.common.II;

public interface OtherIDs {
    List<? extends II> getId();
    Organization getScopingOrganization();
}
