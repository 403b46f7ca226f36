/*
 * Rewrites patient insert, update and merge requests and patches the matching response. preExecute
 * adds a REQUERY reason code when it is missing, strips identifiers of the configured community
 * domain, adds a placeholder community id for updates, and stores the rewritten request.
 * postExecute copies the response's attachment texts into the stored request and clears them from
 * the response only when preExecute added REQUERY. The two steps share a flag in the transaction's
 * cached objects, so postExecute relies on preExecute having run on the same transaction. Other
 * actions pass through untouched.
 */
package com.lanbelor.hl7.v3.handler.mpi;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.hl7.v3.handler.HL7RqRspHandler;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.messages.HL7V3Action;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02PatientId;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02PatientIdUpdateMode;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.hl7v3.ws.interfaces.Person;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

import java.util.Arrays;
import java.util.List;

public class MPIExtractionHandler extends HL7RqRspHandler
{
	/**
	 * Cached-object key set by preExecute and read by postExecute. If it is absent, the request
	 * already carried REQUERY.
	 */
	private static final String REQUERY_REASON_CODE_ADDED_KEY = "REQUERY_REASON_CODE_ADDED";
	private String communityDomain = null;
	
	private static List<HL7V3Action> RQ_SUPPORTED_ACTIONS = Arrays.asList(HL7V3Action.PATIENT_INSERT, HL7V3Action.PATIENT_UPDATE, HL7V3Action.PATIENT_MERGE);
	
	@Override
	public void classLoaded() throws CodeSystemException
	{
		super.classLoaded();
		// Read once when the class is loaded; preExecute compares every identifier root against
		// it.
		communityDomain = handler().filter().domain(MPIIntegrationConfiguration.CFG_KEY_COMMUNITY_DOMAIN).domain();
	}
	
	@Override
	public void preExecute(SusiSoapTransactionInstance trans) throws SException
	{
		HL7V3Action action = HL7V3Action.forName(trans.data().soapAction().rqAction());
		if(RQ_SUPPORTED_ACTIONS.contains(action))
		{
			try
			{
				Message msg = MessageUnmarshaller.unmarshall(trans.data().soapRqBodyRootElem());
				// REQUERY is matched ignoring case. It is added only if no reason code already has
				// it, and the flag records that this handler added it.
				if(msg.getControlActProcess().getReasonCode()
						.stream()
						.filter(x -> "REQUERY".equalsIgnoreCase(x.getCode()))
						.count() == 0)
				{
					msg.getControlActProcess().getReasonCode().add(CodeCreator.createCode("REQUERY", CE.class));
					trans.data().cachedObjects().put(REQUERY_REASON_CODE_ADDED_KEY, true);
				}
				
				Patient patient = PatientExtractor.extractPatient(msg);
				// Identifiers rooted in the community domain are removed from the patient. Any
				// other-ID entry holding at least one such identifier is dropped as a whole.
				patient.getId().removeIf(ii -> communityDomain.equals(ii.getRoot()));
				if(patient.getPatientPerson() != null && patient.getPatientPerson().getValue() != null && ((Person) patient.getPatientPerson().getValue()).getAsOtherIDs() != null)
					((Person) patient.getPatientPerson().getValue()).getAsOtherIDs().removeIf(x -> x.getId().stream().filter(ii -> communityDomain.equals(ii.getRoot())).count() > 0);
				
				if(action.equals(HL7V3Action.PATIENT_UPDATE))
				{
					// For updates, a placeholder community id with update mode N is appended, and
					// ClientUtils skips this extension when indexing patient ids. The cast assumes
					// the update carries this patient type; if it does not, the failure is wrapped
					// like any other.
					PRPAMT201302UV02PatientId fakeCommunityId = IdentifierCreator.createIdentifier(communityDomain, "DO_NOT_CHANGE_THIS_ID", null, PRPAMT201302UV02PatientId.class);
					fakeCommunityId.setUpdateMode(PRPAMT201302UV02PatientIdUpdateMode.N);
					((PRPAMT201302UV02Patient)patient).getId().add(fakeCommunityId);
				}
				// The altered message replaces the request body element, and postExecute later
				// reads it back from there.
				trans.data().soapRqBodyRootElem(MessageMarshaller.toDocument(msg).getDocumentElement());
			}
			catch(Exception e)
			{
				throw new SException(SExceptionInfoHl7V3Server.UnableToParseHL7V3Rsp, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
			}
		}
	}
	
	@Override
	public HandlerTerminationCondition postExecute(SusiSoapTransactionInstance trans) throws SException
	{
		HL7V3Action action = HL7V3Action.forName(trans.data().soapAction().rqAction());
		if(RQ_SUPPORTED_ACTIONS.contains(action))
		{
			try
			{
				MCCIIN000002UV01 rsp = (MCCIIN000002UV01) MessageUnmarshaller.unmarshall(trans.data().soapRspBodyRootElem());
				Message rq = MessageUnmarshaller.unmarshall(trans.data().soapRqBodyRootElem());
				// The response's attachment texts are appended to the stored request, so the
				// request body is rewritten even when the response stays unchanged.
				rq.getAttachmentText().addAll(rsp.getAttachmentText());
				trans.data().soapRqBodyRootElem(MessageMarshaller.toDocument(rq).getDocumentElement());
				if((boolean) trans.data().cachedObjects().getOrDefault(REQUERY_REASON_CODE_ADDED_KEY, false))
				{
					rsp.getAttachmentText().clear();
					trans.data().createSetSoapRsp(MessageMarshaller.toDocument(rsp).getDocumentElement(), trans.stl());
				}
			}
			catch(Exception e)
			{
				throw new SException(SExceptionInfoHl7V3Server.UnableToParseHL7V3Rsp, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
			}
		}
		return HandlerTerminationCondition.CONTINUE;
	}

}
