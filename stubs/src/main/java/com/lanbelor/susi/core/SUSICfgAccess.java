/*
 * Stand-in for the maker's service framework ("susi"): access to a configuration by its name.
 */
package com.lanbelor.susi.core;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CS;

public class SUSICfgAccess {
	private final CS cs;

	public SUSICfgAccess(String csName) throws CodeSystemException {
		COBClassModelSusi.init();
		this.cs = CS.forName(csName);
	}

	/** The root object of the configuration. */
	public SusiCfgImpl cs() throws CodeSystemException {
		if (!(cs.root() instanceof SusiCfgImpl)) {
			throw new CodeSystemException("the root of " + cs.name() + " is no SusiCfg but " + cs.root().tag());
		}
		return (SusiCfgImpl) cs.root();
	}

	public SusiCfg cfg() {
		return cs;
	}
}
