/*
 * Stand-in for the maker's service framework ("susi"): the Community children of a configuration
 * element; the local one carries local="true".
 */
package com.lanbelor.susi.core.resource.cfg;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemItemNotFoundException;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.config.interfaces.Communities;
import com.lanbelor.config.interfaces.Community;
import com.lanbelor.susi.core.resource.SusiResourceImpl;

import java.util.List;

public class CommunitiesImpl extends SusiResourceImpl implements Communities {
	private static final long serialVersionUID = 1L;

	@Override
	public List<Community> list() {
		return new IteratorCOBImpl<Community>(Community.class, getChilds()).getList();
	}

	@Override
	public Community localCommunityNN() throws CodeSystemException {
		for (Community c : list()) {
			if (((CommunityImpl) c).isLocal()) {
				return c;
			}
		}
		throw new CodeSystemItemNotFoundException("no local community in " + buildCfgHierarchyInfo());
	}

	@Override
	public Community communityNN(String communityID) throws CodeSystemException {
		for (Community c : list()) {
			if (communityID != null && communityID.equals(c.communityID())) {
				return c;
			}
		}
		throw new CodeSystemItemNotFoundException("no community '" + communityID + "' in " + buildCfgHierarchyInfo());
	}
}
