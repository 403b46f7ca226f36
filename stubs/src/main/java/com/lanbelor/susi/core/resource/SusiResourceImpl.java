/*
 * Stand-in for the maker's service framework ("susi"): the plain configuration resource, the class of
 * every element the class model does not name.
 */
package com.lanbelor.susi.core.resource;

import com.lanbelor.codesystem.access.CodeItem;

public class SusiResourceImpl extends CodeItem implements SusiResource {
	private static final long serialVersionUID = 1L;

	@Override
	public COBFilter filter() {
		return new COBFilter(this);
	}
}
