/*
 * Stand-in for the maker's configuration interfaces: a community with its PIX manager, PDQ supplier and XCPD
 * responding gateway.
 */
package com.lanbelor.config.interfaces;

public interface Community {
	String communityID();

	WSE pixManagerWSE();

	WSE pdqSupplierWSE();

	/** The XCPD responding gateway of the community. */
	WSE xcpdRspWSE();

	/** A property of the community, or null. */
	String propertyValue(String name);
}
