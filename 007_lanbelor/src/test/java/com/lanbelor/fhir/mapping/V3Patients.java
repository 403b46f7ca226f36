/*
 * Supplies the tests with the v3 patient read from the classpath resource /v3-patient.xml and with
 * mapper configurations that answer from fixed arguments.
 */
package com.lanbelor.fhir.mapping;

import com.lanbelor.hl7v3.interfaces.configuration.IdentityDomain;
import com.lanbelor.hl7v3.interfaces.configuration.holder.IdentityDomainHolder;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7FhirMapperConfiguration;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;

import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

/** Test data: the v3 patient of v3-patient.xml and mapper configurations. */
public class V3Patients {

	/**
	 * Created once on first use, under the lock of the synchronized patient(); each call still
	 * unmarshals a fresh object, so a test can change its copy without affecting others.
	 */
	private static JAXBContext context;

	public static synchronized PRPAMT201301UV02Patient patient() throws Exception {
		if (context == null) {
			context = JAXBContext.newInstance(PRPAMT201301UV02Patient.class);
		}
		return context.createUnmarshaller()
				.unmarshal(new StreamSource(V3Patients.class.getResourceAsStream("/v3-patient.xml")), PRPAMT201301UV02Patient.class).getValue();
	}

	public static HL7FhirMapperConfiguration configuration(String sourceDomain, boolean resourceIdRequired, boolean v3Merge) {
		return new HL7FhirMapperConfiguration() {
			@Override
			public List<IdentityDomain> getSourceDomains() {
				// A single source domain whose id is the argument, so the mapper treats only ids
				// with that root as source domain ids.
				return List.of(new IdentityDomainHolder("ns", sourceDomain));
			}

			@Override
			public boolean isResourceIdRequired() {
				return resourceIdRequired;
			}

			@Override
			public boolean useV3Merge() {
				return v3Merge;
			}
		};
	}
}
