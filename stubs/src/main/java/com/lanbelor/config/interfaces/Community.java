/*
 * Stand-in for the maker's configuration interfaces: a community with its PIX manager, PDQ supplier and XCPD
 * responding gateway, its applications (sending device roots), identity domains and further properties.
 */
package com.lanbelor.config.interfaces;

import com.lanbelor.config.interfaces.domain.Domains;

import java.util.Map;

public interface Community {
	String communityID();

	WSE pixManagerWSE();

	WSE pdqSupplierWSE();

	/** The XCPD responding gateway of the community. */
	WSE xcpdRspWSE();

	/** A property of the community, or null. */
	String propertyValue(String name);

	/** Whether the device root is one of the community's applications. */
	boolean hasApplication(String root);

	/** The identity domains of the community. */
	Domains domains();

	/** The community's configuration objects by key (e.g. a Domains under readOnlyDomains). */
	Map<String, Object> properties();
}
