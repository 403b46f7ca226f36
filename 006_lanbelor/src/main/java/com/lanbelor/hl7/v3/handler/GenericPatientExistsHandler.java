/*
 * Checks that a patient described by the current transaction exists at a PDQ supplier. Configured
 * value resolvers collect the search values, keyed by their v3attribute setting. Non-demographic
 * keys are sent as identifiers, while given name, family name, birth time and gender are sent as
 * query fields through a consumer from the PDQ client resource. The reply must be a successful
 * acknowledgement with at least one candidate. When unique domains are configured, the check also
 * fails if the candidates together hold more than one identifier under any of those roots. Every
 * failure surfaces as an SException, so execute() either continues or throws.
 */
package com.lanbelor.hl7.v3.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.config.interfaces.domain.Domains;
import com.lanbelor.exception.ExceptionPrefix;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.generalpurpose.utils.time.DateTimeUtils;
import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.extractor.AcknowledgementExtractor;
import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.susi.core.resolver.SusiValuesResolver;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.susi.hl7.client.PdqV3ClientResource;
import com.lanbelor.susi.hl7.resolver.HL7V3PatientDemographicAttribute;
import com.lanbelor.susi.security.handler.SOAPExecutionHandler;
import com.lanbelor.translog.log.obj.STLLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Calls the PDQ supplier and search for an exactly identical Patient and/or
 * Domains.
 *
 */
public class GenericPatientExistsHandler extends SOAPExecutionHandler<SusiTransactionInstance> {
	/** Exception Info in case the patient can not be found or checked */
	private static final SExceptionInfo PATIENT_NOT_FOUND_EXCEPTION_INFO = new SExceptionInfo(STLLevel.ERROR,
			"Unable to Find the Patient", ExceptionPrefix.PIXV3Client, "NO_PATIENT_FOUND",
			SExceptionInfo.ClientServerFault.SERVER, SExceptionInfo.ExternalReturnable.YES,
			SExceptionInfo.ProtocolSpecificError.YES);

	/** The PDQ client resource used to create the consumer of this handler */
	private PdqV3ClientResource pdqClient = null;

	/**
	 * List of the filters to be be executed to for extracting the values that will
	 * be used to detect the patient
	 */
	@SuppressWarnings("rawtypes")
	private List<SusiValuesResolver> patientFilterResolvers = null;
	/** List of the domains that can not be duplicated within the same patient */

	private Set<String> uniqueDomains = null;

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		this.pdqClient = (PdqV3ClientResource) handler().filter().resource("pdqClient");
		// Only children of the patientFilter resource that are SusiValuesResolver instances are
		// kept, in child order. Any other children are ignored.
		this.patientFilterResolvers = this.handler().filter().resource("patientFilter").getChilds().stream()
				.filter(SusiValuesResolver.class::isInstance).map(SusiValuesResolver.class::cast)
				.collect(Collectors.toList());
		Domains uniqueDomainsResource = handler().filter().domains("uniqueDomains", false);
		// Without a uniqueDomains resource, uniqueDomains stays null and execute() skips the
		// identifier check.
		if (uniqueDomainsResource != null) {
			try {
				// The set keeps each domain value once. Any failure while listing the domains
				// aborts loading.
				uniqueDomains = uniqueDomainsResource.list().stream().map(Domain::domain).collect(Collectors.toSet());
			} catch (Exception e) {
				throw new CodeSystemException("Unable to read the domains resource", e);
			}
		}
	}

	public HandlerTerminationCondition execute(final SusiTransactionInstance trans) throws SException {
		try {
			trans.stl().info(DateTimeUtils.currentTime() + ": Resolving Attributes");
			final Map<String, String> patientValues = new HashMap<>();
			// Resolvers that return null are skipped. If two resolve to the same attribute key,
			// the later one in list order overwrites the earlier.
			for (final SusiValuesResolver<?> valueResolver : this.patientFilterResolvers) {
				final String value = valueResolver.resolveValue(trans.data(), null, trans.stl());
				if (value != null) {
					// The resolver's own key is passed as the fallback when v3attribute is not
					// set.
					final String attributeKey = valueResolver.getAttrVal("v3attribute", valueResolver.getKey());
					patientValues.put(attributeKey, value);
				}
			}
			// An empty map leaves nothing to search on, so the check fails before the supplier is
			// called.
			if (patientValues.size() == 0) {
				throw new Exception("No Valid Attributes were extracted!");
			}
			trans.stl().info(DateTimeUtils.currentTime() + ": Resolved Attributes: " + patientValues);
			// Every key for which forName returns null is treated as an identifier domain. For
			// example, if "1.2.3" is not an attribute name, the entry {1.2.3=77} passes into
			// idsValues.
			final Map<String, String> idsValues = patientValues.entrySet().stream()
					.filter(x -> HL7V3PatientDemographicAttribute.forName(x.getKey()) == null)
					.collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue()));
			trans.stl().info(DateTimeUtils.currentTime() + ": Filtered Identifiers: " + idsValues);
			trans.stl().info(DateTimeUtils.currentTime() + ": Creating Consumer and Setting Attributes");

			final PdqV3Consumer consumer = this.pdqClient.createConsumer(trans);
			if (idsValues != null) {
				for (final Map.Entry<String, String> entry : idsValues.entrySet()) {
					consumer.addId(IdentifierCreator.createIdentifier(entry.getKey(), entry.getValue()));
				}
			}
			// Demographic values are looked up by enum constant name, so a v3attribute must match
			// names such as GIVEN_NAME exactly to be used.
			final String givenName = patientValues.get(HL7V3PatientDemographicAttribute.GIVEN_NAME.name());
			if (givenName != null) {
				consumer.addNameGiven(givenName);
			}
			final String lastName = patientValues.get(HL7V3PatientDemographicAttribute.FAMILY_NAME.name());
			if (lastName != null) {
				consumer.addNameFamily(lastName);
			}

			final String birthTime = patientValues.get(HL7V3PatientDemographicAttribute.BIRTH_TIME.name());
			if (birthTime != null) {
				consumer.setBirthTime(birthTime);
			}

			final String gender = patientValues.get(HL7V3PatientDemographicAttribute.GENDER.name());
			if (gender != null) {
				consumer.setAdministrativeGender(gender);
			}
			trans.stl().info(DateTimeUtils.currentTime() + ": Calling the PDQ Supplier");
			// The query is built from all the values set above and sent in a single call.
			final PRPAIN201306UV02 response = consumer.findCandidatesQuerySend(consumer.findCandidatesQueryParse());
			if (response == null) {
				throw new Exception("No Result Returned from Server!");
			}
			if (!AcknowledgementExtractor.isSuccess(response)) {
				throw new Exception("An Error returned from Server:"
						+ AcknowledgementExtractor.extractErrorDetails(response));
			}
			// A successful reply with zero candidates is still treated as the patient not being
			// found.
			if (FindCandidatesResponseExtractor.countPatient(response) == 0) {
				throw new Exception("No Patient Found in the Server!");
			}
			if (uniqueDomains != null && uniqueDomains.size() > 0) {
				trans.stl().info(
						DateTimeUtils.currentTime() + ": Checking Unique Identifiers from Domains " + uniqueDomains);
				final List<II> ids = new ArrayList<>();
				// Identifiers from all candidates are pooled, so duplicates across different
				// candidates also count.
				for (int i = 0; i < FindCandidatesResponseExtractor.countPatient(response); i++) {
					ids.addAll(FindCandidatesResponseExtractor.extractPatient(response, i).getId());
				}
				// Grouping by root collects the identifiers per domain. For example, two different
				// identifiers under a unique root D give D two elements, and the check fails.
				Map<String, Set<II>> idMap = ids.stream()
						.collect(Collectors.groupingBy(x -> x.getRoot(), Collectors.toSet()));
				for (final String x : uniqueDomains) {
					if (idMap.containsKey(x)) {
						if (idMap.get(x).size() > 1) {
							throw new Exception("Only One ID is allowed for domain " + x);
						}
					}
				}
				trans.stl().info(DateTimeUtils.currentTime() + ": Patient Identifiers checked successfully");
			}

			trans.stl().info(DateTimeUtils.currentTime() + ": Patient was Found with the appropriate attributes");
		} catch (final Exception e) {
			// SExceptions pass through unchanged. Every other failure, including server errors and
			// missing attributes, is reported as NO_PATIENT_FOUND with this handler's
			// configuration path.
			if (e instanceof SException) {
				throw (SException) e;
			} else {
				throw new SException(PATIENT_NOT_FOUND_EXCEPTION_INFO, e.getMessage(),
						handler().buildCfgHierarchyInfo(), e);
			}
		}
		return HandlerTerminationCondition.CONTINUE;
	}
}
