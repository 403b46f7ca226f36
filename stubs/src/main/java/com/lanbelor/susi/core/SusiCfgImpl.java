/*
 * Stand-in for the maker's service framework ("susi"): the root object of a configuration file.
 */
package com.lanbelor.susi.core;

import com.lanbelor.susi.core.resource.SusiResourceImpl;

public class SusiCfgImpl extends SusiResourceImpl {
	private static final long serialVersionUID = 1L;
}
