package com.lanbelor.hl7.v3;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.hl7.v3.service.V3Service;
import com.lanbelor.susi.hl7.client.V3ClientResource;
import com.lanbelor.susi.hl7.v2.client.HL7V2Client;
import com.lanbelor.susi.security.COBClassModelSecurity;
import com.lanbelor.susi.soap.base.COBClassModelSoap;

public final class COBClassModelHL7V3 {
	static {
		// Add Internal Models
		COBClassModelSoap.init();
		// The SOAP and security models are initialised before the HL7 V3 class definitions below
		// are added.
		COBClassModelSecurity.init();
		HL7V2Client.init();
		V3ClientResource.init();

		COBClassModel.instance().addClassDef("V3Service", V3Service.class,
				"HL7 V3 service that can be used for PIX and PDQ actions");
		// All four names register V3Service; only the registered name and its description differ.
		COBClassModel.instance().addClassDef("V3PIXService", V3Service.class,
				"same as V3Service but specific to PIX");
		COBClassModel.instance().addClassDef("V3PDQService", V3Service.class, " same as V3Service but specific to PDQ");
		COBClassModel.instance().addClassDef("XCPDService", V3Service.class, " same as V3Service but specific to XCPD");
	}

	// Make private to disable accidental instantiation of this class
	private COBClassModelHL7V3() {
	}

	/**
	 * Forces loading of this class, which registers the class definitions once.
	 */
	public static void init() {
	}
}
