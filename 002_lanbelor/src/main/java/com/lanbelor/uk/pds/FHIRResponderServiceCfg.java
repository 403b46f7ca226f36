package com.lanbelor.uk.pds;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.susi.http.SusiHttpService;
import com.lanbelor.translog.log.msg.STL;

/** 
 *   Configuration of the PDS FHIRResponderService.
 */
public class FHIRResponderServiceCfg extends SusiHttpService {
/**
    This is just to add this configuration as product specific
*/
public static void init() {
}


/**
    Registers the service type
*/
static {
  // Runs once when the class loads, which the empty init() forces.
  COBClassModel.instance().addClassDef("FHIRResponderService", FHIRResponderServiceCfg.class,
          "The PDS FHIRResponderService");

}

private static final long serialVersionUID = -7370132367814892262L;

    /**
     * Adds no startup steps of its own and only delegates.
     */
    @Override
    protected void serviceStart(STL stl) throws Throwable {
        super.serviceStart(stl);
    }
}
