/*
 * Links the "RESTFulATNAClientConfig" class name to RESTFulATNAConfigurationImpl in the shared
 * class model, after the base Susi models are set up.
 */
package com.lanbelor.restfulatna.client.configuration.cs;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.susi.core.COBClassModelSusi;

public class COBClassModelRESTFulATNAClient {
	static {
		COBClassModelSusi.init();
		COBClassModel.instance().addClassDef("RESTFulATNAClientConfig", RESTFulATNAConfigurationImpl.class, "RESTFulATNAClient Configuration");
	}

	/**
	 * Empty on purpose: calling it loads the class, which runs the static block exactly once.
	 */
	public static void init() {}
}
