package com.lanbelor.uk.nhs.auth;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.uk.nhs.auth.configuration.NHSAuthTokenCfgImpl;

/**
 * Registers the configuration classes of the NHS authentication library; init() only forces the class to load.
 */
public class COBClassModelNHSAuth {

	static {
		COBClassModel.instance().addClassDef("NHS_AUTH_TOKEN", NHSAuthTokenCfgImpl.class,
				"NHS API platform token request (attributes tokenUrl, apiKey, kid, privateKeyFile)");
	}

	private COBClassModelNHSAuth() {
	}

	public static void init() {
	}
}
