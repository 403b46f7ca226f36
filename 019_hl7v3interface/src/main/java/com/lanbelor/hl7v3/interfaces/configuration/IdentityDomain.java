package com.lanbelor.hl7v3.interfaces.configuration;

/**
 * An identity domain (assigning authority) known to the configuration.
 */
public interface IdentityDomain {

	/**
	 * @return the id (OID) of the domain
	 */
	String getDomainID();
}
