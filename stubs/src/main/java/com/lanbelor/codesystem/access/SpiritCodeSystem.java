/*
 * Stand-in for the maker's code-system framework: a loaded code system (one configuration file).
 */
package com.lanbelor.codesystem.access;

public interface SpiritCodeSystem {
	String name();
}
