/*
 * Stand-in for the maker's configuration interfaces: a community with its PIX manager and PDQ supplier,
 * its applications (sending device roots), identity domains and further properties.
 */
package com.lanbelor.config.interfaces;

import com.lanbelor.config.interfaces.domain.Domains;

import java.util.Map;

public interface Community {
	String communityID();

	WSE pixManagerWSE();

	WSE pdqSupplierWSE();

	/** Whether the device root is one of the community's applications. */
	boolean hasApplication(String root);

	/** The identity domains of the community. */
	Domains domains();

	/** The community's configuration objects by key (e.g. a Domains under readOnlyDomains). */
	Map<String, Object> properties();
}
