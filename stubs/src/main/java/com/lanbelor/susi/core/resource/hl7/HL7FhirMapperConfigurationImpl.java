/*
 * Stand-in for the maker's service framework ("susi"): the settings resource of the HL7 v3 <-> FHIR
 * mappers (element HL7FhirMapperConfiguration; its Domains child sourceDomains holds the domains whose
 * patient ids are taken over).
 */
package com.lanbelor.susi.core.resource.hl7;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.domain.Domains;
import com.lanbelor.susi.core.resource.SusiResourceImpl;

public class HL7FhirMapperConfigurationImpl extends SusiResourceImpl {
	private static final long serialVersionUID = 1L;

	private Domains sourceDomains;

	public HL7FhirMapperConfigurationImpl() {
	}

	/** A copy with the settings of the other configuration. */
	public HL7FhirMapperConfigurationImpl(HL7FhirMapperConfigurationImpl other) {
		this.sourceDomains = other.getSourceDomainsResource();
	}

	@Override
	public void afterInitCS() throws CodeSystemException {
		super.afterInitCS();
		sourceDomains = filter().domains("sourceDomains", false);
	}

	/** The Domains child sourceDomains; null if none is configured. */
	public Domains getSourceDomainsResource() {
		return sourceDomains;
	}
}
