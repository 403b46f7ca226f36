package com.lanbelor.uk.nhs.auth.configuration;

import com.lanbelor.susi.core.resource.SusiResourceImpl;

/**
 * Configuration node NHS_AUTH_TOKEN: the token endpoint, the application's API key and key id, and its
 * PKCS#8 PEM private key file that signs the JWT assertion.
 */
public class NHSAuthTokenCfgImpl extends SusiResourceImpl {

	private static final long serialVersionUID = 1L;

	public String tokenUrl() {
		return getAttrVal("tokenUrl");
	}

	public String apiKey() {
		return getAttrVal("apiKey");
	}

	public String kid() {
		return getAttrVal("kid");
	}

	public String privateKeyFile() {
		return getAttrVal("privateKeyFile");
	}
}
