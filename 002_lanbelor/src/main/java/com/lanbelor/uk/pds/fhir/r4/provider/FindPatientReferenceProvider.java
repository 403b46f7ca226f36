package com.lanbelor.uk.pds.fhir.r4.provider;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.model.api.annotation.Description;
import ca.uhn.fhir.model.primitive.InstantDt;
import ca.uhn.fhir.parser.IParser;
import ca.uhn.fhir.rest.annotation.IdParam;
import ca.uhn.fhir.rest.annotation.OptionalParam;
import ca.uhn.fhir.rest.annotation.Read;
import ca.uhn.fhir.rest.annotation.Search;
import ca.uhn.fhir.rest.api.server.IBundleProvider;
import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.gclient.ICriterion;
import ca.uhn.fhir.rest.param.DateParam;
import ca.uhn.fhir.rest.param.StringParam;
import ca.uhn.fhir.rest.param.TokenParam;
import ca.uhn.fhir.rest.server.IResourceProvider;
import ca.uhn.fhir.rest.server.exceptions.InvalidRequestException;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

import com.lanbelor.fhir.client.FhirClient;
import com.lanbelor.fhir.client.interaction.FhirReadInteraction;
import com.lanbelor.fhir.client.interaction.FhirSearchInteraction;
import com.lanbelor.fhir.client.parameters.FhirParameterBuilder;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.http.hapi.SusiUtil;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentByteArray;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.uk.nhs.auth.request.NHSAuthTokenRequest;
import com.lanbelor.uk.pds.FHIRResponderServiceCfg;
import com.lanbelor.uk.pds.base.PdsClientBase;
import com.lanbelor.uk.pds.constants.Constants;
import com.lanbelor.uk.pds.factory.ResponseFactory;
import com.lanbelor.uk.pds.fhir.r4.extractor.PatientExtractorR4;
import com.lanbelor.uk.pds.fhir.r4.resources.FhirOperationOutcomeResource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.SOAPMessage;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Practitioner;

/**
 * Provider for the R4 implementation of the HAPI FHIR Server
 *
 */
public class FindPatientReferenceProvider extends PdsClientBase implements IResourceProvider {

	/**
	* Search for one or more patients based on certain search parameters
	*
	* @throws Exception
	*/
	@Search
	@Description("Provider that utilises the FHIR R4 Patient Demographic Service for SEARCH interactions")
	public Bundle getPatientDetailsFhirApi(
		@OptionalParam(name = Patient.SP_GENERAL_PRACTITIONER) TokenParam gpPractice,
		@OptionalParam(name = Patient.SP_FAMILY) StringParam familyName,
		@OptionalParam(name = Patient.SP_GIVEN) StringParam givenName,
		@OptionalParam(name = Patient.SP_GENDER) StringParam gender,
		@OptionalParam(name = Patient.SP_BIRTHDATE) DateParam birthDate,
		@OptionalParam(name = Patient.SP_DEATH_DATE) DateParam deathDate,
		@OptionalParam(name = Patient.SP_ADDRESS_POSTALCODE) StringParam postalCode,
		@OptionalParam(name = Patient.SP_EMAIL) TokenParam email,
		@OptionalParam(name = Patient.SP_PHONE) TokenParam phone,
		@OptionalParam(name = "_fuzzy-match") StringParam isFuzzy,
		@OptionalParam(name = "_exact-match") StringParam isExact,
		@OptionalParam(name = "_history") StringParam isHistory,
		HttpServletRequest theRequest,
		HttpServletResponse theResponse) throws Exception {

		// log
		STL log = (STL) theRequest.getAttribute("LOGGER");

		// Set the context ID for the request
		setContextID(theRequest, log);

		// Set all of the query parameters into a map to be passed into the parameter builder
		HashMap<String, Serializable> hashParamTypes = new HashMap<>();
		hashParamTypes.put(Patient.SP_GENERAL_PRACTITIONER, gpPractice);
		hashParamTypes.put(Patient.SP_FAMILY, familyName);
		hashParamTypes.put(Patient.SP_GIVEN, givenName);
		hashParamTypes.put(Patient.SP_GENDER, gender);
		hashParamTypes.put(Patient.SP_BIRTHDATE, birthDate);
		hashParamTypes.put(Patient.SP_DEATH_DATE, deathDate);
		hashParamTypes.put(Patient.SP_ADDRESS_POSTALCODE, postalCode);
		hashParamTypes.put(Patient.SP_EMAIL, email);
		hashParamTypes.put(Patient.SP_PHONE, phone);
		hashParamTypes.put("_fuzzy-match", isFuzzy);
		hashParamTypes.put("_exact-match", isExact);
		hashParamTypes.put("_history", isHistory);

		// Initiate a FHIR Parameter Builder to obtain the client search criteria
		FhirParameterBuilder paramBuilder = new FhirParameterBuilder(log);
		// Criteria are built before the try, so a failure here happens before startPart and
		// stopActPart is not reached. Every omitted search parameter is present in the map with a
		// null value.
		List<ICriterion<?>> params = paramBuilder.buildClientParamtersFromList(hashParamTypes);

		try {
			// logging
			log.startPart(this.getClass(), "searchPatient");
			// logging
			log.debug("Checking minimum parameters [birthdate, family]");
			// validate
			if (birthDate == null || familyName == null) {
				// Create and populate the OO
				OperationOutcome oo = new OperationOutcome();
				// A missing birthdate or family name is rejected with a REQUIRED issue before any
				// configuration lookup or outbound call. Every other search parameter stays
				// optional.
				oo.addIssue(FhirOperationOutcomeResource.getIssue(OperationOutcome.IssueSeverity.ERROR,
					OperationOutcome.IssueType.REQUIRED,
					OperationOutcome.IssueType.REQUIRED.toCode(),
					"https://fhir.nhs.uk/R4/CodeSystem/Spine-ErrorOrWarningCode",
					"Minimum demographics not met for [getpatient]"));
				// throw
				throw new InvalidRequestException("An Error occured During the PDS Workflow.", oo);
			}
			// logging
			log.debug("Request is ok");
			// The cast requires the request's service configuration to be a
			// FHIRResponderServiceCfg. A ClassCastException here is inside the try, so stopActPart
			// still runs.
			FHIRResponderServiceCfg cfg = (FHIRResponderServiceCfg) SusiUtil.getServiceCfg(theRequest);
			// obtain cfg
			SusiResource clientCfg = cfg.filter().resource(Constants.SUSI_CONFIG.CLIENTSCFG.getValue());
			// logging
			log.trace("Creating a FHIR Client");
			// create a fhir client and cfg
			FhirClient client = clientCfg.filter().resource(Constants.SUSI_CONFIG.FHIRSPINECLIENTCFG.getValue());
			// create client
			IGenericClient iclient = client.createClient();

			// Seting up a new map for holding the headers
			Map<String, String> headers = new HashMap<>();
			// Map the X-Request-ID to the logger Unique Context ID
			headers.put("X-Request-ID", log.contextID());
			// Create a NHS Auth interceptor
			iclient = client.registerBearerTokenAuthInterceptop(iclient, NHSAuthTokenRequest.obtainBearerToken(
			        cfg.filter().resource(Constants.SUSI_CONFIG.NHSAUTHCFG.getValue()).resolveHierarchical("NHS_AUTH_TOKEN"), log));
			// Create client with addition header interceptor
			iclient = client.registerAdditionRequestHeaderInterceptor(iclient, headers, log);
			// Create client with custom logging
			iclient = client.registerCustomClientInterceptor(iclient, "PDS_FHIR", log);
			// logging
			log.debug("Performing SEARCH interaction");
			// perform search and return as a bundle
			Bundle ret = FhirSearchInteraction.searchForResoures(iclient, this.getResourceType(), params, null, null, Bundle.class);
			 // Set the PID from the response
			if(!ret.getEntry().isEmpty()) {
			        // setPatientID is called once for each Patient entry, in bundle order. It is
			        // passed null whenever that patient's first identifier is not an NHS number;
			        // non-Patient entries are skipped.
			        ret.getEntry().forEach(x -> {
			        if(x.getResource() instanceof Patient) {
			                setPatientID(PatientExtractorR4.extractNhs((Patient)x.getResource(), log), log);
			        }
			});
			}
			// return the bundle
			return ret;
		} finally {
			// Closes the part opened by startPart. It runs on the normal return and on every
			// exception raised inside the try, including the validation error.
			log.stopActPart();
		}
	}

	/**
	* Read method for PDS Read opeartion
	*
	* @throws Exception
	*/
	@Read
	@Description("Provider that utilises the FHIR R4 Patient Demographic Service for READ interactions")
	public Patient readPatientByNhs(@IdParam IdType theId, HttpServletRequest theRequest, HttpServletResponse theResponse) throws Exception {

		// log
		STL log = (STL) theRequest.getAttribute("LOGGER");

		// Set the context ID for the request
		setContextID(theRequest, log);

		// Set the PID from the requested id
		setPatientID(theId.getIdPart(), log);

		// NHS number must be 10 characters long
		if (theId.getIdPart().length() != 10) {
			throw new InvalidRequestException("NHS ID provided must be of length 10");
		}

		// The length check above runs before this try, so a rejected id never starts a log part.
		// setPatientID has already been given that rejected id.
		try {

			log.startPart(this.getClass(), "readpatient");

			// Client setup matches the search path: a bearer token is obtained for every call. The
			// auth, X-Request-ID and logging interceptors are then registered, each returned
			// client replacing iclient.
			FHIRResponderServiceCfg cfg = (FHIRResponderServiceCfg) SusiUtil.getServiceCfg(theRequest);

			// obtain cfg
			SusiResource clientCfg = cfg.filter().resource(Constants.SUSI_CONFIG.CLIENTSCFG.getValue());

			// logging
			log.trace("Creating a FHIR Client");

			// create a fhir client and cfg
			FhirClient client = clientCfg.filter().resource(Constants.SUSI_CONFIG.FHIRSPINECLIENTCFG.getValue());
			// create client
			IGenericClient iclient = client.createClient();

			// Seting up a new map for holding the headers
			Map<String, String> headers = new HashMap<>();
			// Map the X-Request-ID to the logger Unique Context ID
			headers.put("X-Request-ID", log.contextID());
			// Create a NHS Auth interceptor
			iclient = client.registerBearerTokenAuthInterceptop(iclient, NHSAuthTokenRequest.obtainBearerToken(
			        cfg.filter().resource(Constants.SUSI_CONFIG.NHSAUTHCFG.getValue()).resolveHierarchical("NHS_AUTH_TOKEN"), log));
			// Create client with addition header interceptor
			iclient = client.registerAdditionRequestHeaderInterceptor(iclient, headers, log);
			// Create client with custom logging
			iclient = client.registerCustomClientInterceptor(iclient, "PDS_FHIR", log);

			log.debug("Performing READ interaction");
			// Only the length of the id part has been checked; it is sent to the read unchanged.
			// The result is cast to Patient because the resource type named is Patient.
			return (Patient) FhirReadInteraction.readById(iclient, this.getResourceType(), theId.getIdPart());

		} finally {
			// Closes the readpatient part on both the return and any exception from the client
			// setup or the read.
			log.stopActPart();
		}
	}

	/**
	 * First SOAP operation - performed when a demographic matched is required with a known NHS
	 * number. PDS SOAP service is invoked and a match is returned with such information
	 *
	 * @param identifier Mandatory parameter. NHS ID of the patient
	 * @param familyName Optional parameter. Family name of the patient
	 * @param givenName Optional parameter. Given name of the patient
	 * @param birthDate Mandatory parameter. Birth date of the patient
	 * @param theRequest the HTTP request
	 * @param theResponse the HTTP response
	 * @return Bundle of information pertaining to a successful patient demographic lookup
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	@Search(queryName = "getpatient")
	public IBundleProvider getPatientDetails(
		@OptionalParam(name = "identifier") TokenParam identifier,
		@OptionalParam(name = "family") StringParam familyName,
		@OptionalParam(name = "given") StringParam givenName,
		@OptionalParam(name = "birthdate") DateParam birthDate,
		HttpServletRequest theRequest,
		HttpServletResponse theResponse) throws Exception {

		// log
		STL log = (STL) theRequest.getAttribute("LOGGER");

		String nhs = null;
		String gn = null;
		String fn = null;
		String dob = null;

		// Set the context ID for the request
		setContextID(theRequest, log);

		try {

			log.startPart(this.getClass(), "getpatient");

			FHIRResponderServiceCfg cfg = (FHIRResponderServiceCfg) SusiUtil.getServiceCfg(theRequest);

			// validate
			if (birthDate == null || identifier == null) {
				// OO
				OperationOutcome oo = new OperationOutcome();
				// Populate the OperationOutcome object with a standard message
				oo.addIssue(FhirOperationOutcomeResource.getIssue(OperationOutcome.IssueSeverity.ERROR,
					OperationOutcome.IssueType.INVALID,
					OperationOutcome.IssueType.INVALID.toCode(),
					"https://fhir.nhs.uk/R4/CodeSystem/Spine-ErrorOrWarningCode",
					"Minimum demographics not met for [getpatient]"));
				// Throw a new exception and populate the response with the above information
				throw new InvalidRequestException("An Error occured During the PDS Workflow.", oo);
			}

			// obtain request elements
			nhs = (identifier.getValue() != null) ? identifier.getValue() : null;
			gn = (givenName != null) ? givenName.getValue() : null;
			fn = (familyName != null) ? familyName.getValue() : null;
			// birthDate is non-null after the check. Dashes are removed, e.g. "1990-04-12" becomes
			// "19900412". Given and family names may be null and are passed on as null.
			dob = birthDate.getValueAsString().replace("-", "");

			// obtain rsp
			SOAPMessage rsp = getPatientDetailsByNhs(nhs, gn, fn, dob,
				cfg.filter().resource(Constants.SUSI_CONFIG.CLIENTSCFG.getValue()), log);
			if (rsp == null) {
				log.error("SOAPMessage rsp is null!");
				// This throw is outside the inner try, so the caller gets it without the NOTFOUND
				// OperationOutcome that the inner catch attaches.
				throw new ResourceNotFoundException("SOAP response from NHS SPINE is null");
			}

			// Only failures from parsing onward reach the catches below. A
			// ResourceNotFoundException gets an INFORMATION/NOTFOUND issue carrying its own
			// message and is rethrown; other exceptions pass through unchanged. setPatientID
			// receives the requested NHS number, not one read from the response.
			try {
				// Response factory
				ResponseFactory responseFactory = new ResponseFactory();
				// Parse thru the rsp
				final List<IBaseResource> resources = responseFactory.readResponse(rsp, log, FhirVersionEnum.R4);
				// Set the PID from the request
				setPatientID(nhs, log);

				// create and return the response
				return new IBundleProvider() {
					// Size
					public Integer size() {
						// Counts every parsed resource, whatever its type, not just patients.
						return resources.size();
					}

					// preferredPageSize
					public Integer preferredPageSize() {
						return 2;
					}

					// Uuid
					public String getUuid() {
						// The bundle UUID is this request's log context ID.
						return log.contextID();
					}

					// getResources
					public List<IBaseResource> getResources(int theFromIndex, int theToIndex) {
						return resources.subList(Math.min(theFromIndex, resources.size()), Math.min(theToIndex, resources.size()));
					}

					// getPublished
					@Override
					public InstantDt getPublished() {
						return new InstantDt();
					}
				};

			} catch (ResourceNotFoundException e) {
				// OO
				OperationOutcome oo = new OperationOutcome();
				// Populate the OperationOutcome object with the exception message
				oo.addIssue(FhirOperationOutcomeResource.getIssue(OperationOutcome.IssueSeverity.INFORMATION,
					OperationOutcome.IssueType.NOTFOUND,
					OperationOutcome.IssueType.NOTFOUND.toCode(),
					"https://fhir.nhs.uk/R4/CodeSystem/Spine-ErrorOrWarningCode",
					e.getMessage()));
				// attach the OperationOutcome to the exception
				e.setOperationOutcome(oo);
				// throw the exception
				throw e;
			} catch (Exception e) {
				throw e;
			}

		} finally {
			// Closes the getpatient part, including when validation fails or the SOAP response is
			// null.
			log.stopActPart();
		}
	}

	/**
	 * Second SOAP operation - performed when a demographic matched is required without a known NHS
	 * number. PDS SOAP service is invoked and only one result is expected to be returned back, which will
	 * contain validated demographics and the NHS number
	 *
	 * @param familyName Mandatory parameter. Family name of the patient
	 * @param givenName Mandatory parameter. Given name of the patient
	 * @param birthDate Mandatory parameter. Birth date of the patient
	 * @param gender Mandatory parameter. Gender of the patient
	 * @param addressPostalCode Optional parameter. Postal code of the patient
	 * @param theRequest the HTTP request
	 * @param theResponse the HTTP response
	 * @return Bundle of information pertaining to a successful patient demographic lookup
	 * @throws Exception
	 */
	@Search(queryName = "getnhs")
	public IBundleProvider getNhsNumber(
		@OptionalParam(name = "family") StringParam familyName,
		@OptionalParam(name = "given") StringParam givenName,
		@OptionalParam(name = "birthdate") DateParam birthDate,
		@OptionalParam(name = "gender") StringParam gender,
		@OptionalParam(name = "address-postalcode") StringParam addressPostalCode,
		HttpServletRequest theRequest,
		HttpServletResponse theResponse) throws Exception {

		// log
		STLSoap log = (STLSoap) theRequest.getAttribute("LOGGER");

		String gn = null;
		String fn = null;
		String dob = null;
		String sex = null;
		String postCode = null;
		String nhs = null;

		// Set the context ID for the request
		setContextID(theRequest, log);

		try {

			log.startPart(this.getClass(), "getNhsNumber");

			FHIRResponderServiceCfg cfg = (FHIRResponderServiceCfg) SusiUtil.getServiceCfg(theRequest);

			// validate
			if (birthDate == null || familyName == null || givenName == null || gender == null) {
				// OO
				OperationOutcome oo = new OperationOutcome();
				// Populate the OperationOutcome object with a standard message
				oo.addIssue(FhirOperationOutcomeResource.getIssue(OperationOutcome.IssueSeverity.ERROR,
					OperationOutcome.IssueType.INVALID,
					OperationOutcome.IssueType.INVALID.toCode(),
					"https://fhir.nhs.uk/R4/CodeSystem/Spine-ErrorOrWarningCode",
					"Minimum demographics not met for [getnhs]"));
				// Throw a new exception and populate the response with the above information
				throw new InvalidRequestException("An Error occured During the PDS Workflow.", oo);
			}

			// After the check above only addressPostalCode can be null, so the other conditionals
			// always take their first branch.
			gn = (givenName != null) ? givenName.getValue() : null;
			fn = (familyName != null) ? familyName.getValue() : null;
			// Dashes are stripped from the date string, e.g. "1985-11-03" becomes "19851103"; a
			// partial date such as "1985-11" becomes "198511".
			dob = (birthDate != null) ? birthDate.getValueAsString().replace("-", "") : null;
			sex = (gender != null) ? gender.getValue() : null;
			postCode = (addressPostalCode != null) ? addressPostalCode.getValue() : null;

			// obtain rsp
			SOAPMessage rsp = getNhs(gn, fn, sex, dob, postCode, cfg.filter().resource(Constants.SUSI_CONFIG.CLIENTSCFG.getValue()), log);
			if (rsp == null) {
				log.error("SOAPMessage rsp is null!");
				// As in getpatient, a null response is thrown from outside the inner try, so no
				// OperationOutcome is attached to it.
				throw new ResourceNotFoundException("SOAP response from NHS SPINE is null");
			}

			// nhs is taken from the first Patient among the parsed resources. extractNhs needs a
			// non-null Patient, so the response must contain at least one. It gives null when that
			// patient's first identifier is not an NHS number.
			try {
				// Response factory
				ResponseFactory responseFactory = new ResponseFactory();
				// Parse thru the rsp
				final List<IBaseResource> resources = responseFactory.readResponse(rsp, log, FhirVersionEnum.R4);
				// Extract patient returned
				nhs = PatientExtractorR4.extractNhs(getPatientResourceFromList(resources), log);
				// Set the PID from the response
				setPatientID(nhs, log);

				// create and return the response
				return new IBundleProvider() {
					// Size
					public Integer size() {
						return resources.size();
					}

					// preferredPageSize
					public Integer preferredPageSize() {
						return 2;
					}

					// Uuid
					public String getUuid() {
						return log.contextID();
					}

					// getResources
					public List<IBaseResource> getResources(int theFromIndex, int theToIndex) {
						return resources.subList(Math.min(theFromIndex, resources.size()), Math.min(theToIndex, resources.size()));
					}

					// getPublished
					@Override
					public InstantDt getPublished() {
						return new InstantDt();
					}
				};

			} catch (ResourceNotFoundException e) {
				// OO
				OperationOutcome oo = new OperationOutcome();
				// Populate the OperationOutcome object with the exception message
				oo.addIssue(FhirOperationOutcomeResource.getIssue(OperationOutcome.IssueSeverity.INFORMATION,
					OperationOutcome.IssueType.NOTFOUND,
					OperationOutcome.IssueType.NOTFOUND.toCode(),
					"https://fhir.nhs.uk/R4/CodeSystem/Spine-ErrorOrWarningCode",
					e.getMessage()));
				// attach the OperationOutcome to the exception
				e.setOperationOutcome(oo);
				// throw the exception
				throw e;
			}

		} finally {
			// Closes the getNhsNumber part on every exit from the try.
			log.stopActPart();
		}

	}

	/**
	 * Third SOAP operation - performed when verification is needed for a demographic matched performed
	 * previously. PDS SOAP service is invoked with the NHS number and the known demographics
	 *
	 * @param identifier Mandatory parameter. NHS ID of the patient
	 * @param familyName Optional parameter. Family name of the patient
	 * @param givenName Optional parameter. Given name of the patient
	 * @param birthDate Mandatory parameter. Birth date of the patient
	 * @param theRequest the HTTP request
	 * @param theResponse the HTTP response
	 * @return Bundle of the resources returned by the verification
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	@Search(queryName = "verify")
	public IBundleProvider verifyNumber(
		@OptionalParam(name = "identifier") TokenParam identifier,
		@OptionalParam(name = "family") StringParam familyName,
		@OptionalParam(name = "given") StringParam givenName,
		@OptionalParam(name = "birthdate") DateParam birthDate,
		HttpServletRequest theRequest,
		HttpServletResponse theResponse) throws Exception {

		// log
		STLSoap log = (STLSoap) theRequest.getAttribute("LOGGER");

		String nhs = null;
		String gn = null;
		String fn = null;
		String dob = null;

		// Set the context ID for the request
		setContextID(theRequest, log);

		try {

			log.startPart(this.getClass(), "getPatientDetails");

			FHIRResponderServiceCfg cfg = (FHIRResponderServiceCfg) SusiUtil.getServiceCfg(theRequest);

			// validate
			if (birthDate == null || identifier == null) {
				// OO
				OperationOutcome oo = new OperationOutcome();
				// Populate the OperationOutcome object with a standard message
				oo.addIssue(FhirOperationOutcomeResource.getIssue(OperationOutcome.IssueSeverity.ERROR,
					OperationOutcome.IssueType.INVALID,
					OperationOutcome.IssueType.INVALID.toCode(),
					"https://fhir.nhs.uk/R4/CodeSystem/Spine-ErrorOrWarningCode",
					"Minimum demographics not met for [getpatient]"));
				// Throw a new exception and populate the response with the above information
				throw new InvalidRequestException("An Error occured During the PDS Workflow.", oo);
			}

			// identifier is non-null after the check, but its value may still be null. In that
			// case nhs stays null and is passed as is to verifyNhs and setPatientID.
			nhs = (identifier.getValue() != null) ? identifier.getValue() : null;
			gn = (givenName != null) ? givenName.getValue() : null;
			fn = (familyName != null) ? familyName.getValue() : null;
			dob = (birthDate != null) ? birthDate.getValueAsString().replace("-", "") : null;

			// obtain rsp
			SOAPMessage rsp = verifyNhs(nhs, gn, fn, dob, cfg.filter().resource(Constants.SUSI_CONFIG.CLIENTSCFG.getValue()), log);
			if (rsp == null) {
				log.error("SOAPMessage rsp is null!");
				// Thrown from outside the inner try, so no NOTFOUND issue is attached to it.
				throw new ResourceNotFoundException("SOAP response from NHS SPINE is null");
			}

			try {
				// Response factory
				ResponseFactory responseFactory = new ResponseFactory();
				// Parse thru the rsp
				final List<IBaseResource> resources = responseFactory.readResponse(rsp, log, FhirVersionEnum.R4);
				// Set the PID from the request
				setPatientID(nhs, log);

				// create and return the response
				return new IBundleProvider() {
					// Size
					public Integer size() {
						return resources.size();
					}

					// preferredPageSize
					public Integer preferredPageSize() {
						return 2;
					}

					// Uuid
					public String getUuid() {
						return log.contextID();
					}

					// getResources
					public List<IBaseResource> getResources(int theFromIndex, int theToIndex) {
						return resources.subList(Math.min(theFromIndex, resources.size()), Math.min(theToIndex, resources.size()));
					}

					// getPublished
					@Override
					public InstantDt getPublished() {
						return new InstantDt();
					}
				};
			} catch (ResourceNotFoundException e) {
				// OO
				OperationOutcome oo = new OperationOutcome();
				// Populate the OperationOutcome object with the exception message
				oo.addIssue(FhirOperationOutcomeResource.getIssue(OperationOutcome.IssueSeverity.INFORMATION,
					OperationOutcome.IssueType.NOTFOUND,
					OperationOutcome.IssueType.NOTFOUND.toCode(),
					"https://fhir.nhs.uk/R4/CodeSystem/Spine-ErrorOrWarningCode",
					e.getMessage()));
				// attach the OperationOutcome to the exception
				e.setOperationOutcome(oo);
				// throw the exception
				throw e;
			}
		} finally {
			// Closes the part opened at the start of the try on every exit.
			log.stopActPart();
		}

	}

	@Override
	public Class<? extends IBaseResource> getResourceType() {
		// HAPI binds this provider's read and search methods to Patient. The same class also names
		// the resource type for the outbound read and search calls.
		return Patient.class;
	}

	/**
	 * Iterates through list of BundleResources and returns the first instances of a patient
	 *
	 * @param resources the resources to search
	 */
	private Patient getPatientResourceFromList(List<IBaseResource> resources) {
		// Returns the first Patient in list order, or null when the list is empty or holds no
		// Patient.
		for (int i = 0; i < resources.size(); i++) {
			if (resources.get(i) instanceof Patient) {
				return (Patient) resources.get(i);
			}
		}
		return null;
	}

	/**
	 * Writes each Patient and Practitioner as pretty-printed JSON at DEBUG level, under a label
	 * for its type. Other resource types are not logged.
	 */
	private void logResponse(List<IBaseResource> resources, STL stl) {
		// Log resources
		FhirContext ctx = new FhirContext(FhirVersionEnum.R4);
		IParser parser = ctx.newJsonParser();
		parser.setPrettyPrint(true);

		for (int i = 0; i < resources.size(); i++) {
			if (resources.get(i) instanceof Patient) {
				stl.addContent(STLLevel.DEBUG,
					new STLContentByteArray(parser.encodeResourceToString(resources.get(i)).getBytes(),
						"R4_PatientRsp"));

			} else if (resources.get(i) instanceof Practitioner) {
				stl.addContent(STLLevel.DEBUG,
					new STLContentByteArray(parser.encodeResourceToString(resources.get(i)).getBytes(),
						"R4_PractitionerRsp"));

			}
		}

	}

}
