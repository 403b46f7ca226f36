/*
 * Stand-in for the maker's service framework ("susi"): a community from the configuration (attributes
 * communityID and local="true" for the local one; WSE children keyed pixManager, pdqSupplier and xcpdRsp; properties as attributes
 * or child resources).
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

	@Override
	public WSE xcpdRspWSE() {
		return filter().wsEndoint("xcpdRsp");
	}

	/** The attribute of that name, else the value of the child resource with that key. */
	@Override
	public String propertyValue(String name) {
		SusiResourceImpl r = filter().resource(name);
		return getAttrVal(name, r == null ? null : r.getValue());
	}

	public boolean isLocal() {
		return getAttrValBool("local", false);
	}

	@Override
	public String toString() {
		return communityID();
	}
}
