/*
 * Receives an HL7 V3 patient SOAP request and converts the patient into a FHIR DSTU2 Patient
 * resource. It then creates, updates or deletes that resource on a configured FHIR endpoint and
 * answers the caller with a V3 response built from the request. classLoaded() must run first,
 * because it caches the endpoint and mapper configuration that execute() reads on every
 * transaction. The Patient and operation outcome JSON are written to the transaction log. A
 * request without an extractable patient only logs a warning, and the SOAP response is set either
 * way.
 */
package com.lanbelor.hl7.v3.handler;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.client.api.IGenericClient;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.fhir.mapping.dstu2.PatientMapper;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.messages.HL7V3Action;
import com.lanbelor.hl7v3.messages.creators.ResponseMessageCreator;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.json.JSONObject;
import com.lanbelor.susi.core.resource.hl7.HL7FhirMapperConfigurationImpl;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.obj.STLContentJSON;
import com.lanbelor.translog.soap.STLSoapUtil;

import java.util.Arrays;
import java.util.List;

public class CDRHandler extends SusiHandlerExecutionCallBack<SusiSoapTransactionInstance> {
	/** A list of the supported actions by the handler */
	private static final List<HL7V3Action> SUPPORTED_ACTIONS = Arrays.asList(HL7V3Action.PATIENT_INSERT,
			HL7V3Action.PATIENT_UPDATE, HL7V3Action.PATIENT_DELETE);

	/**
	 * Its url() is the base address of the FHIR REST client created for each transaction.
	 */
	private WSE CDREndpoint;
	private HL7FhirMapperConfigurationImpl mapperConfiguration;

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		this.CDREndpoint = (WSE) this.handler().filter().resource("CDREndpoint");
		this.mapperConfiguration = (HL7FhirMapperConfigurationImpl) this.handler().filter().resource("mapperConfiguration");
	}

	@Override
	public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
		try {
			// Determine the requested action
			final HL7V3Action action = HL7V3Action.forName(trans.data().soapAction().rqAction());
			// Any action outside the three listed is rejected before the body is parsed, and the
			// plain exception ends up as a V3ProcessingFailed SException.
			if (!SUPPORTED_ACTIONS.contains(action)) {
				throw new Exception(trans.data().soapAction().rqAction() + "is not supported!");
			}

			// Create the Message
			final Message msg = MessageUnmarshaller
					.unmarshall(STLSoapUtil.getSingleBodyRootElem(trans.data().soapRqBodyRootElem(), true));
			final Patient patient = PatientExtractor.extractPatient(msg);
			if (patient != null) {
				trans.stl().info("Patient extracted from Received SOAP!");
				final ca.uhn.fhir.model.dstu2.resource.Patient patientResource = PatientMapper
						.convertV3Patient(patient, new HL7FhirMapperConfig(mapperConfiguration));
				final FhirContext ctx = FhirContext.forDstu2();
				trans.stl().addRequestContent(new STLContentJSON(
						new JSONObject(ctx.newJsonParser().encodeResourceToString(patientResource)), "Patient Resource"));
				final IGenericClient client = ctx.newRestfulGenericClient(CDREndpoint.url());
				MethodOutcome outcome = null;
				// At most one branch runs. Since the action was already checked against
				// SUPPORTED_ACTIONS, outcome stays null only if the client call itself returns
				// null.
				if (HL7V3Action.PATIENT_INSERT.equals(action)) {
					outcome = client.create().resource(patientResource).prettyPrint().encodedJson().execute();
				} else if (HL7V3Action.PATIENT_UPDATE.equals(action)) {
					outcome = client.update().resource(patientResource).prettyPrint().encodedJson().execute();
				} else if (HL7V3Action.PATIENT_DELETE.equals(action)) {
					outcome = client.delete().resource(patientResource).prettyPrint().encodedJson().execute();
				}
				// A reply without an OperationOutcome is logged as an error but does not fail the
				// transaction.
				if (outcome != null && outcome.getOperationOutcome() != null) {
					trans.stl().addRequestContent(new STLContentJSON(
							new JSONObject(ctx.newJsonParser().encodeResourceToString(outcome.getOperationOutcome())),
							"Operation Outcome"));
				} else {
					trans.stl().error("No Response returned from Server!");
				}
			} else {
				trans.stl().warn("Unable to extract Patient from Received SOAP!");
			}
			// The acknowledgement is built from the parsed request message with a null argument.
			// It is returned whether or not a patient was extracted or the server answered.
			trans.data().createSetSoapRsp(
					MessageMarshaller.toDocument(ResponseMessageCreator.createResponseMessage(msg, (String) null))
							.getDocumentElement(),
					trans.stl());
			return HandlerTerminationCondition.CONTINUE;
		} catch (final Exception e) {
			// SExceptions pass through unchanged. Any other failure, including FHIR client runtime
			// errors, becomes V3ProcessingFailed carrying this handler's configuration path.
			if (e instanceof SException) {
				throw (SException) e;
			} else {
				throw new SException(SExceptionInfoHl7V3Server.V3ProcessingFailed, e.getMessage(),
						handler().buildCfgHierarchyInfo(), e);
			}
		}

	}
}
