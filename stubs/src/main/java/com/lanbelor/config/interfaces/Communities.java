/*
 * Stand-in for the maker's configuration interfaces: the configured communities, one of them local.
 */
package com.lanbelor.config.interfaces;

import com.lanbelor.codesystem.exception.CodeSystemException;

import java.util.List;

public interface Communities {
	List<Community> list();

	Community localCommunityNN() throws CodeSystemException;

	Community communityNN(String communityID) throws CodeSystemException;
}
