package com.lanbelor.hl7v3.interfaces.configuration.holder;

import com.lanbelor.hl7v3.interfaces.configuration.IdentityDomain;

/**
 * A plain identity domain: a name space and the domain id.
 */
public class IdentityDomainHolder implements IdentityDomain {

	private final String nameSpace;
	private final String domainID;

	public IdentityDomainHolder(String nameSpace, String domainID) {
		this.nameSpace = nameSpace;
		this.domainID = domainID;
	}

	@Override
	public String getDomainID() {
		return domainID;
	}
}
