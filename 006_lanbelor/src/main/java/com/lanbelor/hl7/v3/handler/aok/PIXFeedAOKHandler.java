/*
 * Checks an incoming PIX patient feed before it is processed. Only insert, update, delete and
 * merge actions pass. A request that already has a cached selected patient is refused, and a
 * community must already be cached under "selectedCommunity". The request body is unmarshalled
 * into a Message whose patient must carry an id rooted in one of that community's domains. For
 * inserts and updates, the patient must also carry an id in the AVNR domain and a non-null value
 * for every configured required attribute, read through a static table of extraction functions.
 * Semantic failures surface as SemanticValidationFailed and all other failures as
 * V3ProcessingFailed.
 */
package com.lanbelor.hl7.v3.handler.aok;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.Community;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.messages.HL7V3Action;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.interfaces.EntityNamePart;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.soap.STLSoapUtil;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class PIXFeedAOKHandler extends AOKHandler {

	private static final List<HL7V3Action> SUPPORTED_ACTIONS = Arrays.asList( //
			HL7V3Action.PATIENT_INSERT, //
			HL7V3Action.PATIENT_UPDATE, //
			HL7V3Action.PATIENT_DELETE, //
			HL7V3Action.PATIENT_MERGE);

	/**
	 * Maps each attribute name accepted in the requiredAttributes setting to a function that reads
	 * it from the patient. Name and address entries read only the first name or address (index 0)
	 * and the first given or family part, through extractValue. The gender and birth time entries
	 * call the extractor directly, so an exception there propagates out of validatePatient.
	 */
	private static final Hashtable<String, Function<Patient, String>> attributeExtractor = new Hashtable<String, Function<Patient, String>>();
	static {
		attributeExtractor.put("name.given",
				x -> extractValue(y -> ((EntityNamePart) PatientExtractor.extractPatientName(y, 0).getGiven().get(0)).getValue(), x));
		attributeExtractor.put("name.family",
				x -> extractValue(y -> ((EntityNamePart) PatientExtractor.extractPatientName(y, 0).getFamily().get(0)).getValue(), x));
		attributeExtractor.put("administrativeGenderCode", PatientExtractor::extractAdministrativeGenderCode);
		attributeExtractor.put("birthTime", PatientExtractor::extractHL7BirthTime);
		attributeExtractor.put("addr.country", x -> extractValue(y -> PatientExtractor.extractPatientAddress(y, 0).getCountry(), x));
		attributeExtractor.put("addr.postalCode",
				x -> extractValue(y -> PatientExtractor.extractPatientAddress(y, 0).getPostalCode(), x));
		attributeExtractor.put("addr.state", x -> extractValue(y -> PatientExtractor.extractPatientAddress(y, 0).getState(), x));
		attributeExtractor.put("addr.streetAddressLine",
				x -> extractValue(y -> PatientExtractor.extractPatientAddress(y, 0).getStreetAddressLine(), x));
		attributeExtractor.put("addr.streetName",
				x -> extractValue(y -> PatientExtractor.extractPatientAddress(y, 0).getStreetName(), x));
		attributeExtractor.put("addr.city", x -> extractValue(y -> PatientExtractor.extractPatientAddress(y, 0).getCity(), x));

	}

	/**
	 * Attribute names checked by validatePatient; null skips the attribute check entirely.
	 */
	private List<String> requiredAttributes;

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		// Every name here must be a key of attributeExtractor, otherwise each insert or update
		// fails with "Unable to extract the attribute".
		this.requiredAttributes = handler().getAttrValStrgList("requiredAttributes", "name.given,name.family,administrativeGenderCode,birthTime,addr.city,addr.postalCode");
	}

	@Override
	public void preExecute(SusiSoapTransactionInstance trans) throws SException {
		super.preExecute(trans);
		try {
			HL7V3Action action = HL7V3Action.forName(trans.data().soapAction().rqAction());
			if (!PIXFeedAOKHandler.SUPPORTED_ACTIONS.contains(action))
				throw new Exception(trans.data().soapAction().rqAction() + "is not supported!");

			// Any value under this key rejects the feed, whatever it is; a feed is not accepted in
			// a single-patient context.
			if (trans.data().cachedObjects().containsKey("selectedPatient"))
				throw new Exception("Unauthorized Operation");

			// Must have been cached by an earlier handler in the chain; without it no patient id
			// can be matched to a domain.
			Community selectedCommunity = (Community) trans.data().cachedObjects().get("selectedCommunity");
			if (selectedCommunity == null)
				throw new Exception("No Community Found");
			Message msg = MessageUnmarshaller.unmarshall(STLSoapUtil.getSingleBodyRootElem(trans.data().soapRqBodyRootElem(), true));

			Patient patient = PatientExtractor.extractPatient(msg);
			if (patient == null)
				throw new Exception("The Feed should contain a Patient");
			List<String> domains = selectedCommunity.domains().list().stream().map(y -> y.domain()).collect(Collectors.toList());
			// Ids from domains outside the community are ignored; if several ids match, any one of
			// them is taken.
			II source = patient.getId().stream().filter(x -> domains.contains(x.getRoot())).findAny().orElse(null);
			// This inner block maps missing-id and attribute failures to SemanticValidationFailed
			// before the outer catch sees them.
			try {
				if (source == null)
					throw new Exception("The Patient should contain a CPID.");

				// Deletes and merges need only the community id, so the AVNR and attribute checks
				// apply just to inserts and updates.
				if (action == HL7V3Action.PATIENT_INSERT || action == HL7V3Action.PATIENT_UPDATE)
					validatePatient(patient, avnrDomain);
			} catch (Exception e) {
				throw new SException(SExceptionInfoHl7V3Server.SemanticValidationFailed, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
			}
		} catch (Exception e) {
			// An SException thrown by the inner block is rethrown unchanged, so its
			// SemanticValidationFailed code is not replaced by V3ProcessingFailed.
			if (e instanceof SException)
				throw (SException) e;

			throw new SException(SExceptionInfoHl7V3Server.V3ProcessingFailed, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
		}
	}

	private void validatePatient(Patient patient, Domain avnrDomain) throws Exception {
		List<II> groupedIds = PatientExtractor.extractGroupedIDs(patient);

		II avnr = null;
		try {
			// An exception raised while searching is swallowed and leaves avnr null, so it is
			// reported as a missing AVNR.
			avnr = groupedIds.stream().filter(x -> avnrDomain.domain().equals(x.getRoot())).findAny().orElse(null);
		} catch (Exception e) {
		}

		if (avnr == null)
			throw new Exception("The Patient should contain an AVNR.");
		// Attributes are checked in configured order, and the first one missing ends validation
		// with its name in the message.
		if (requiredAttributes != null)
			for (String attribute : requiredAttributes) {
				Function<Patient, String> f = PIXFeedAOKHandler.attributeExtractor.get(attribute);
				if (f == null)
					throw new Exception("Unable to extract the attribute: " + attribute);

				String s = f.apply(patient);
				// Only null fails here; an empty string counts as present.
				if (s == null)
					throw new Exception("Patient shoudl contain " + attribute + ".");
			}
	}

}
