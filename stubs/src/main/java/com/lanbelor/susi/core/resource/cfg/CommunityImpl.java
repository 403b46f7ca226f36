/*
 * Stand-in for the maker's service framework ("susi"): a community from the configuration (attributes
 * communityID and local="true" for the local one; WSE children keyed pixManager and pdqSupplier).
 */
package com.lanbelor.susi.core.resource.cfg;

import com.lanbelor.config.interfaces.Community;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.susi.core.resource.SusiResourceImpl;

public class CommunityImpl extends SusiResourceImpl implements Community {
	private static final long serialVersionUID = 1L;

	@Override
	public String communityID() {
		return getAttrVal("communityID", getKey());
	}

	@Override
	public WSE pixManagerWSE() {
		return filter().wsEndoint("pixManager");
	}

	@Override
	public WSE pdqSupplierWSE() {
		return filter().wsEndoint("pdqSupplier");
	}

	public boolean isLocal() {
		return getAttrValBool("local", false);
	}

	@Override
	public String toString() {
		return communityID();
	}
}
