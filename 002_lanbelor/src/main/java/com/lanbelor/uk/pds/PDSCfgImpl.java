package com.lanbelor.uk.pds;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.fhir.client.COBClassModelFhirClient;
import com.lanbelor.susi.core.SusiCfgImpl;
import com.lanbelor.susi.http.SusiHttpService;
import com.lanbelor.susi.security.COBClassModelSecurity;
import com.lanbelor.susi.soap.base.COBClassModelSoap;
import com.lanbelor.uk.nhs.auth.COBClassModelNHSAuth;

/**
 * Loading this class registers the product service types.
 */
public class PDSCfgImpl extends SusiCfgImpl {

  /**
       This is just to add this configuration as product specific
*/
public static void init(){
}

/**
    Loads the product config classes and registers the service type
*/
static {
  // load products config classes
    FHIRResponderServiceCfg.init();
    // Each empty init() call only forces its class to load, so that class's static registration
    // runs here, in this order.
    COBClassModelSoap.init();
    COBClassModelSecurity.init();
    COBClassModelFhirClient.init();
    COBClassModelNHSAuth.init();
    // The name matches the project in the release info and maps to the plain SusiHttpService
    // class.
    COBClassModel.instance().addClassDef("SpiritUkPDSClient", SusiHttpService.class,
        "The PDS Application service");
}
    private static final long serialVersionUID = 1L;
}
