/*
 * Registers the class models and deploys the main instances, then opens the
 * "RESTFulATNAClientConfig" configuration and prints how many of its child entries are
 * RESTFulATNAClientConfiguration objects. The two registration calls come first so the
 * configuration can be built from known classes.
 */
package com.lanbelor.restfulatna.client.configuration.cs;

import com.lanbelor.codesystem.COBMainInstanceDeployer;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.susi.core.SUSICfgAccess;
import com.lanbelor.susi.core.SusiCfgImpl;

import java.util.List;

public class COBAuditClientConfiguration {

	public static void init() {
		COBClassModelRESTFulATNAClient.init();
		COBMainInstanceDeployer.deploy();

		SusiCfgImpl cfg = null;
		try {
			// A CodeSystemException here is rethrown as an unchecked IllegalStateException with
			// the same cause, so callers of init need no checked handling.
			cfg = new SUSICfgAccess("RESTFulATNAClientConfig").cs();
		} catch (CodeSystemException e) {
			throw new IllegalStateException("Unable to get the configuration: " + e.getMessage(), e);
		}
		// Iterates the configuration's children as RESTFulATNAClientConfiguration instances and
		// collects them into a list.
		List<RESTFulATNAClientConfiguration> arrApps = new IteratorCOBImpl(RESTFulATNAClientConfiguration.class, cfg.getChilds()).getList();

		System.out.println("found :" + arrApps.size() + " ARR apps");
	}
}
