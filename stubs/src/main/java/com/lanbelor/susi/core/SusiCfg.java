/*
 * Stand-in for the maker's service framework ("susi"): a loaded configuration (code system).
 */
package com.lanbelor.susi.core;

import com.lanbelor.codesystem.access.CSListener;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.susi.core.resource.COBFilter;

public interface SusiCfg extends SpiritCodeSystem {
	/** Lookup among the objects at the top of the configuration. */
	COBFilter filter();

	void addListener(CSListener listener);
}
