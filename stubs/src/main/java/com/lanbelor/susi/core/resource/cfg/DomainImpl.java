/*
 * Stand-in for the maker's service framework ("susi"): an identity domain from the configuration
 * (attributes domain and nameSpace).
 */
package com.lanbelor.susi.core.resource.cfg;

import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.susi.core.resource.SusiResourceImpl;

public class DomainImpl extends SusiResourceImpl implements Domain {
	private static final long serialVersionUID = 1L;

	@Override
	public String domain() {
		return getAttrVal("domain", getValue());
	}

	@Override
	public String nameSpace() {
		return getAttrVal("nameSpace");
	}
}
