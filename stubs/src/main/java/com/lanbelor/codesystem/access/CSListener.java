/*
 * Stand-in for the maker's code-system framework: told before and after a code system is reloaded.
 */
package com.lanbelor.codesystem.access;

public interface CSListener {
	void reloadStart(SpiritCodeSystem cs);

	void reloadFinihsed(SpiritCodeSystem cs);
}
