/*
 * Listens for code system reloads and, once a reload finishes, pushes the new configuration into
 * the RESTFulATNAClientConfiguration singleton.
 */
package com.lanbelor.restfulatna.client.configuration.cs;

import com.lanbelor.codesystem.access.CSListener;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.susi.core.SusiCfg;

public class ConfigurationReloader implements CSListener {

	@Override
	public void reloadStart(SpiritCodeSystem cs) {
		// nothing to do
	}

	@Override
	public void reloadFinihsed(SpiritCodeSystem cs) {
		try {
			// The cast assumes the reloaded code system is a SusiCfg. Any failure during the
			// reload is rethrown unchecked.
			RESTFulATNAClientConfiguration.getInstance().reload((SusiCfg) cs);
		} catch (Exception e) {
			throw new RuntimeException("Error occured ", e);
		}
	}

}
