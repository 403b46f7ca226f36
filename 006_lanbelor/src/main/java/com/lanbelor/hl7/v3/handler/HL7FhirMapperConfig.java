/*
 * Extends the HL7-FHIR mapper configuration resource so the mapper can read its source domains as
 * IdentityDomain objects. An instance is built from an existing configuration through the super
 * constructor.
 */
package com.lanbelor.hl7.v3.handler;

import com.lanbelor.hl7v3.interfaces.configuration.IdentityDomain;
import com.lanbelor.hl7v3.interfaces.configuration.holder.IdentityDomainHolder;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7FhirMapperConfiguration;
import com.lanbelor.susi.core.resource.hl7.HL7FhirMapperConfigurationImpl;

import java.util.List;
import java.util.stream.Collectors;

public class HL7FhirMapperConfig extends HL7FhirMapperConfigurationImpl implements HL7FhirMapperConfiguration {
	private static final long serialVersionUID = 1630735583621939404L;

	public HL7FhirMapperConfig(final HL7FhirMapperConfigurationImpl other) {
		super(other);
	}

	public List<IdentityDomain> getSourceDomains() {
		// Returns null rather than an empty list when no source domains resource is set. Each
		// domain entry becomes an IdentityDomainHolder of its namespace and domain, and any
		// listing failure is rethrown as IllegalArgumentException.
		List<IdentityDomain> ret = null;
		if (getSourceDomainsResource() != null) {
			try {
				ret = getSourceDomainsResource().list().stream()
						.map(x -> new IdentityDomainHolder(x.nameSpace(), x.domain())).collect(Collectors.toList());
			} catch (Exception e) {
				throw new IllegalArgumentException("Unable to parse Domains", e);
			}
		}
		return ret;
	}

}
