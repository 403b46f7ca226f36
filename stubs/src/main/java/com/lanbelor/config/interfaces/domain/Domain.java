/*
 * Stand-in for the maker's configuration interfaces: an identity domain (assigning authority).
 */
package com.lanbelor.config.interfaces.domain;

public interface Domain {
	/** The OID of the domain. */
	String domain();

	String nameSpace();
}
