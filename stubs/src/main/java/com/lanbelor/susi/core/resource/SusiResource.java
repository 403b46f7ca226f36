/*
 * Stand-in for the maker's service framework ("susi"): a configuration resource.
 */
package com.lanbelor.susi.core.resource;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;

import java.util.List;

public interface SusiResource {
	String getKey();

	String getValue();

	List<CodeObject> getChilds();

	String getAttrVal(String name);

	String getAttrVal(String name, String def);

	Boolean getAttrValBool(String name, boolean def);

	Integer getAttrValInt(String name) throws CodeSystemException;

	Integer getAttrValInt(String name, int def) throws CodeSystemException;

	CodeItem getCI(String key);

	CodeItem getCINotNull(String key) throws CodeSystemException;

	boolean ciExists(String key);

	String buildCfgHierarchyInfo();

	COBFilter filter();

	/** The object with the key, looked up from this resource up to the root; null if none. */
	default <T> T resolveHierarchical(String name) {
		return filter().resolveHierarchical(name);
	}
}
