/*
 * Stand-in for the maker's code-system framework: deploys the main instance, i.e. makes the class
 * model of the framework's own configuration objects known before a code system is read.
 */
package com.lanbelor.codesystem;

import com.lanbelor.susi.core.COBClassModelSusi;

public final class COBMainInstanceDeployer {
	private COBMainInstanceDeployer() {
	}

	public static void deploy() {
		COBClassModelSusi.init();
	}
}
