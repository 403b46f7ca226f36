/*
 * Limits patient demographics queries and their responses to what the selected community may see,
 * relying on AOKHandler.preExecute, which its own preExecute calls first, to have cached that
 * community. On the request side it accepts only the PDQ_QUERY action and a PRPAIN201305UV02
 * message. It requires an identifier in avnrDomain or in one of the community's domains, validates
 * the values, clears the match criteria and writes the adapted query back. On the response side it
 * unmarshals PRPAIN201306UV02, filters it through PDQResponseFilter by authorized, read-only and
 * kept domains, and sets it as the SOAP response.
 */
package com.lanbelor.hl7.v3.handler.aok;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.Community;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.config.interfaces.domain.Domains;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.hl7v3.extractor.FindCandidatesExtractor;
import com.lanbelor.hl7v3.filter.PDQResponseFilter;
import com.lanbelor.hl7v3.messages.HL7V3Action;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.soap.STLSoapUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Extracts the HomeCommunityID from the Soap Assertion
 * Extracts the SenderApplicationID from the body
 * Find the Community
 * Validates the Message against the Community configuration
 * 
 */
public class PDQQueryAOKHandler extends AOKHandler {

	/**
	 * Both preExecute and postExecute reject any action outside this single-entry list.
	 */
	private static final List<HL7V3Action> SUPPORTED_ACTIONS = Arrays.asList(HL7V3Action.PDQ_QUERY);
	
	/**
	 * Accepts only values containing no '/', '*', '?' or '%' character; an empty value also
	 * matches.
	 */
	private static final String DEFAULT_VALIDATION_EXPRESSION = "^[^//*//?//%]*$";

	/**
	 * Added to the authorized domains in postExecute, so identifiers in this domain pass the
	 * response filter.
	 */
	private Domain masterPatientDomain;

	/**
	 * Compiled once at class load from the validationExpression attribute or the default; a
	 * malformed expression fails loading with PatternSyntaxException.
	 */
	private Pattern validationPattern;

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();

		masterPatientDomain = handler().filter().domain("masterPatientDomain");

		validationPattern = Pattern.compile(
				handler().getAttrVal("validationExpression", DEFAULT_VALIDATION_EXPRESSION));
	}

	@Override
	public void preExecute(SusiSoapTransactionInstance trans) throws SException {
		super.preExecute(trans);

		Message msg = null;
		try {

			//Check the action !!!!
			HL7V3Action action = HL7V3Action.forName(trans.data().soapAction().rqAction());

			if (!SUPPORTED_ACTIONS.contains(action)) {
				throw new Exception(trans.data().soapAction().rqAction() + "is not supported!");
			}

			//Get the previously set Object to filter out the input message without the need to extract the data twice
			//This serves only if the Community data is not modified between the two extracrion processes
			Community selectedCommunity = (Community) trans.data().cachedObjects().get("selectedCommunity");

			// Read under the same key AOKHandler uses for CACHED_KEY_SELECTED_COMMUNITY.
			if (selectedCommunity == null) {
				throw new Exception("No Community Found");
			}

			msg = MessageUnmarshaller.unmarshall(
					STLSoapUtil.getSingleBodyRootElem(trans.data().soapRqBodyRootElem(), true));
			if (!(msg instanceof PRPAIN201305UV02)) {
				throw new Exception("Message is not supported.");
			}
			
			PRPAIN201305UV02 query = (PRPAIN201305UV02) msg;

			// The domain strings of the community's configured domains are the roots accepted for
			// the source identifier.
			List<String> domains = selectedCommunity.domains().list().stream()
					.map(y -> y.domain())
					.collect(Collectors.toList());

			// The query object is changed in place, so marshalling msg below carries the
			// adaptation.
			validateAndAdaptQuery(FindCandidatesExtractor.extractQueryByParameter(query),
					avnrDomain,
					domains);

			// Replaces the request body root, so the adapted query is what later processing
			// forwards.
			trans.data().soapRqBodyRootElem(MessageMarshaller.toDocument(msg).getDocumentElement());
		} catch (Exception e) {
			// Keeps the SemanticValidationFailed code from validateAndAdaptQuery instead of
			// wrapping it as V3ProcessingFailed.
			if (e instanceof SException) throw (SException)e;
			throw new SException(SExceptionInfoHl7V3Server.V3ProcessingFailed, e.getMessage(),
					handler().buildCfgHierarchyInfo(), e);
		}
	}

	@Override
	public HandlerTerminationCondition postExecute(SusiSoapTransactionInstance trans) throws SException {
		Message msg = null;

		try {

			//Check the action !!!!
			HL7V3Action action = HL7V3Action.forName(trans.data().soapAction().rqAction());

			if (!SUPPORTED_ACTIONS.contains(action)) {
				throw new Exception(trans.data().soapAction().rqAction() + "is not supported!");
			}

			Community selectedCommunity = (Community) trans.data().cachedObjects().get("selectedCommunity");
			if (selectedCommunity == null) {
				throw new Exception("No Community Found");
			}

			// May be null when no patient was selected; it is passed to the filter as is.
			II selectedPatient = (II) trans.data().cachedObjects().get("selectedPatient");

			msg = MessageUnmarshaller.unmarshall(STLSoapUtil.getSingleBodyRootElem(
					trans.data().soapRspBodyRootElem(), true));
			if (!(msg instanceof PRPAIN201306UV02)) {
				throw new Exception("Message is not supported.");
			}
			PRPAIN201306UV02 rsp = (PRPAIN201306UV02) msg;

			// A response without a control act process or subject is marshalled back unfiltered.
			if (rsp.getControlActProcess() != null && rsp.getControlActProcess().getSubject() != null) {

				List<String> readOnlyDomains = null;
				// Stays null when the community has no readOnlyDomains property.
				if (selectedCommunity.properties().get("readOnlyDomains") != null) {
					readOnlyDomains = ((Domains)selectedCommunity.properties().get("readOnlyDomains")).list().stream()
							.map(y -> y.domain())
							.collect(Collectors.toList());
				}

				List<String> authorizedDomains = selectedCommunity.domains().list().stream()
						.map(y -> y.domain())
						.collect(Collectors.toList());
				authorizedDomains.add(masterPatientDomain.domain());

				// Example: community domains A and B plus master domain M give authorized [A, B,
				// M] and keep [A, B, M, avnrDomain].
				List<String> keepDomains = new ArrayList<String>(authorizedDomains);
				keepDomains.add(avnrDomain.domain());

				rsp = new PDQResponseFilter(authorizedDomains, readOnlyDomains, keepDomains, selectedPatient).filter(rsp);
			}

			// The response body is always rebuilt from rsp, filtered or not.
			trans.data().createSetSoapRsp(MessageMarshaller.toDocument(rsp).getDocumentElement(), trans.stl());

		} catch (Exception e) {
			throw new SException(SExceptionInfoHl7V3Server.V3ProcessingFailed, e.getMessage(),
					handler().buildCfgHierarchyInfo(), e);
		}

		// On success processing always continues; every failure leaves by exception instead.
		return HandlerTerminationCondition.CONTINUE;
	}

	/**
	 * Requires LivingSubjectId parameters, then takes the extension of an identifier rooted in
	 * avnrDomain as avnr and of one rooted in domains as source. At least one must exist and each
	 * present one must match validationPattern; every failure becomes SemanticValidationFailed.
	 */
	private void validateAndAdaptQuery(PRPAMT201306UV02QueryByParameter query, Domain avnrDomain, List<String> domains) throws SException {

		try {

			if (query == null || query.getParameterList() == null) {
				throw new Exception("No Parameters Provided!");
			}
			if (query.getParameterList().getLivingSubjectId() == null) {
				throw new Exception("No Identifiers Provided!");
			}

			String avnr = null, source = null;
			// All identifier values of all LivingSubjectId parameters are flattened; with several
			// matches findAny may return any one of them.
			avnr = query.getParameterList().getLivingSubjectId().stream()
					.flatMap(y -> y.getValue().stream())
					.filter(z -> avnrDomain.domain().equals(z.getRoot()))
					.map(II::getExtension)
					.findAny()
					.orElse(null);

			source = query.getParameterList().getLivingSubjectId().stream()
					.flatMap(y -> y.getValue().stream())
					.filter(z -> domains.contains(z.getRoot()))
					.findAny()
					.map(II::getExtension)
					.orElse(null);

			// Example: a query whose only identifier has a root outside avnrDomain and the
			// community's domains fails here.
			if (avnr == null && source == null) {
				throw new Exception("The Query Should contain either an AVNR or a CPID");
			}

			// Each found value is checked on its own, so a valid avnr does not excuse an invalid
			// source.
			if (validationPattern != null) {
				if (avnr != null && !validationPattern.asPredicate().test(avnr)) {
					throw new Exception("The AVNR value is NOT valid");
				}
				if (source != null && !validationPattern.asPredicate().test(source)) {
					throw new Exception("The CPID value is NOT valid");
				}
			}

			// Removes the match criterion value, leaving the identifier parameters as the query
			// criteria.
			if (query.getMatchCriterionList() != null) {
				query.getMatchCriterionList().setValue(null);
			}

		} catch (Exception e) {
			throw new SException(SExceptionInfoHl7V3Server.SemanticValidationFailed,
					e.getMessage(),
					handler().buildCfgHierarchyInfo(), e);
		}
	}
}
