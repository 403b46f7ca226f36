/*
 * Runs as a SOAP handler that writes ATNA audit records for HL7 V3 patient transactions. When the
 * class is loaded it reads its settings, initialises the audit library and sends start audits for
 * the three actors it represents. For each transaction it re-reads the request, unmarshals the
 * request and response bodies and, when the response acknowledges success, builds a creator
 * matching the SOAP action and hands it to AuditCommand. Client address, reply-to, action,
 * WS-Addressing To, message id and the SAML user feed one MessageInfo given to the creator. Errors
 * either abort the transaction or are only logged, depending on stopTransactionIfError.
 */
package com.lanbelor.hl7.v3.handler.audit;

import com.lanbelor.audit.AuditLib;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.hl7v3.audit.creator.ActorStartStopAuditCreator;
import com.lanbelor.hl7v3.audit.creator.AuditMessageCreator;
import com.lanbelor.hl7v3.audit.creator.PDQQueryAuditCreator;
import com.lanbelor.hl7v3.audit.creator.PIXQueryAuditCreator;
import com.lanbelor.hl7v3.audit.creator.PatientCRUDAuditCreator;
import com.lanbelor.hl7v3.audit.creator.PatientMergeAuditCreator;
import com.lanbelor.hl7v3.audit.creator.XCPDQueryAuditCreator;
import com.lanbelor.hl7v3.extractor.AcknowledgementExtractor;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.messages.HL7V3Action;
import com.lanbelor.hl7v3.messages.IHEActor;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.hl7v3.ws.interfaces.ResponseMessage;
import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.security.soap.wsse11.SoapToDocument;
import com.lanbelor.security.soap.wsse11.WSSE11SoapSecurityValidator;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.handler.SOAPExecutionHandler;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.SLog;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.ws.soap.MessageInfo;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

public class HL7V3AuditHandler extends SOAPExecutionHandler<SusiSoapTransactionInstance> 
{	
	/**
	 * Qualified name of the WS-Addressing To header, read from the request to fill the destination
	 * recorded in the audit.
	 */
	private static final QName TO_HEADER_QNAME = new QName("http://www.w3.org/2005/08/addressing", "To");
	
	/**
	 * Passed to every audit creator as the audit source, read from the handler attribute of the
	 * same name.
	 */
	private String auditSourceID;
	/**
	 * When true, a failure in execute becomes an SException; otherwise it is only logged. Defaults
	 * to false.
	 */
	private boolean stopTransactionIfError;
	
	@Override
	public void classLoaded() throws CodeSystemException 
	{
		// Taken before the superclass setup, so the elapsed time passed to each start audit covers
		// the whole initialisation.
		final long millis = System.currentTimeMillis();
		
		super.classLoaded();
		
		this.auditSourceID = handler().getAttrVal("auditSourceID");
		this.stopTransactionIfError = handler().getAttrValBool("stopTransactionIfError", false);
		
		final STL stl = new SLog(STLType.Backend, STLDevice.SGW, STLActor.MPI, new STLActorInstance("HL7V3Audit"), STLAction.Action_StartService);
		try
		{
			stl.info("Intializing the Audit Library");
			// An exception from init skips the start audits but still reaches the finally block,
			// so the log is committed.
			AuditLib.init();
			
			stl.info("Sending Actor Start Audits.");
			
			// AuditCommand catches its own send errors, so a failed start audit is logged and the
			// next actor is still audited.
			new AuditCommand(stl, new ActorStartStopAuditCreator(true, this.auditSourceID, IHEActor.PAT_IDENTITY_X_REF_MGR)).audit(System.currentTimeMillis() - millis);
			new AuditCommand(stl, new ActorStartStopAuditCreator(true, this.auditSourceID, IHEActor.PDS)).audit(System.currentTimeMillis() - millis);
			new AuditCommand(stl, new ActorStartStopAuditCreator(true, this.auditSourceID, IHEActor.RESP_GATEWAY)).audit(System.currentTimeMillis() - millis);
			
			stl.info("Audits sent.");
		} finally
		{		
			try
			{
				stl.commit();
			} catch (Exception e)
			{
				// A commit failure is wrapped and thrown; thrown from the finally block, it
				// replaces any exception raised earlier in the try.
				throw new CodeSystemException("An error happened when committing the Log!", e);
			}
		}
	}
	
	@Override
	public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException 
	{
		// Without a response there is no acknowledgement to judge success by, so the transaction
		// continues without an audit.
		if(trans.data().soapRspMessage()==null)
		{
			trans.stl().info("The RSP Message is NULL, do nothing!");
			return HandlerTerminationCondition.CONTINUE;
		}
		
		try
		{
			SOAPMessage rq = null;
			// The raw input bytes, when present, are parsed afresh as a SOAP 1.2 message;
			// otherwise the request already held by the transaction is used.
			if(trans.data().inputData().data()!=null)
				rq = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage(null, new ByteArrayInputStream(trans.data().inputData().data()));
			else
			{
				trans.stl().info("No Request Data found, Reading Request from the Transaction Instance.");
				rq = trans.data().soapRqMessage();
			}
			
			final HL7V3Action action = HL7V3Action.forName(trans.data().soapAction().rqAction());
			final Message body = MessageUnmarshaller.unmarshall(trans.data().soapBodyRootElemRq(rq));
			final Message response = MessageUnmarshaller.unmarshall(trans.data().soapRspBodyRootElem());
			// The cast requires the response to implement ResponseMessage; a ClassCastException or
			// an unmarshalling error falls into the outer catch. Only an acknowledgement judged
			// successful leads to an audit.
			if(AcknowledgementExtractor.isSuccess(((ResponseMessage)response).getAcknowledgement()))
			{
				String assertionAuditUser = null;
				try
				{
					final WSSE11SoapSecurityValidator validator = new WSSE11SoapSecurityValidator(new SoapToDocument().toDocument(rq));
					// The audit user comes from the first SAML 2 assertion, read without
					// validating the security header; any failure leaves the user null and only
					// logs a warning.
					if(validator.getSAML2AssertionsBypassingHeaderValidation()!=null && validator.getSAML2AssertionsBypassingHeaderValidation().size()>0)
						assertionAuditUser = SAML2Utilities.getUserNameForAudit(SAML2Utilities.fromElement(validator.getSAML2AssertionsBypassingHeaderValidation().get(0)));
				} catch (Exception e1)
				{
					trans.stl().warn("Unable to extract the User from the SAML Assertion!!");
				}
				
				String to = null;
				try
				{
					// next() throws when the header has no To element; that case, or a missing
					// header, leaves to null with a warning.
					to = ((SOAPHeaderElement)rq.getSOAPHeader().getChildElements(TO_HEADER_QNAME).next()).getTextContent();
				} catch (Exception do_nothing)
				{
					trans.stl().warn("Unable to extract the To section of the WS-Addressing Header!!");
				}
				
				final MessageInfo info = new MessageInfo( trans.data().httpRqContent().getRemoteAddr(), 
						trans.data().httpRqContent().getRemoteHost(),
						trans.data().replyTo(),
						trans.data().soapAction().rqAction(),
						to,
						trans.data().msgID(),
						assertionAuditUser);
				
				AuditMessageCreator auditCreator = null;
				// Actions not listed here leave auditCreator null, which only logs a warning.
				if (Arrays.asList(HL7V3Action.PATIENT_INSERT, HL7V3Action.PATIENT_UPDATE, HL7V3Action.PATIENT_DELETE).contains(action))
					auditCreator = new PatientCRUDAuditCreator(auditSourceID, 
							false, 
							IHEActor.PAT_IDENTITY_X_REF_MGR, 
							info, 
							body, 
							PatientExtractor.extractPatient(body), 
							action==HL7V3Action.PATIENT_INSERT, 
							action==HL7V3Action.PATIENT_UPDATE, 
							action==HL7V3Action.PATIENT_DELETE);
				
				else if(action==HL7V3Action.PATIENT_MERGE)
					auditCreator = new PatientMergeAuditCreator(auditSourceID, 
							false, 
							IHEActor.PAT_IDENTITY_X_REF_MGR,
							info,
							(PRPAIN201304UV02)body);
				else if(action==HL7V3Action.PDQ_QUERY)
					auditCreator = new PDQQueryAuditCreator(auditSourceID,
							false,
							IHEActor.PDS,
							info,
							(PRPAIN201305UV02)body,
							(PRPAIN201306UV02)response);
				else if(action==HL7V3Action.PIX_QUERY)
					auditCreator = new PIXQueryAuditCreator(auditSourceID,
							false,
							IHEActor.PAT_IDENTITY_X_REF_MGR,
							info,
							(PRPAIN201309UV02)body,
							(PRPAIN201310UV02)response);
				else if(action==HL7V3Action.XCPD_QUERY)
					auditCreator = new XCPDQueryAuditCreator(auditSourceID,
							false,
							IHEActor.RESP_GATEWAY,
							info,
							(PRPAIN201305UV02)body,
							(PRPAIN201306UV02)response);
				
				if(auditCreator!=null)
				{
					trans.stl().info("Audit Creator instanciated, Sending Audit to the ARR!");
					// The elapsed time passed on is measured from the creation date of the
					// transaction log.
					new AuditCommand(trans.stl(), auditCreator).audit(System.currentTimeMillis()-trans.stl().getCreaDate().value());
					trans.stl().info("Audits sent.");
				}				
				else trans.stl().warn("Unable to instanciate an Audit Creator for this transaction, do nothing!");

			}
			else trans.stl().info("Response Message contains an error, no Audit sent!");
		} catch (Exception e)
		{
			// Because AuditCommand swallows send failures, this block mainly sees errors from
			// parsing, unmarshalling, casting or creator construction.
			if(this.stopTransactionIfError)
				throw new SException(new SExceptionInfoHl7V3Server (	STLLevel.ERROR, 
														"Unable to send ATNA Audit Message!",		
														"V3-ATNA-CLIENT",
														SExceptionInfo.ClientServerFault.SERVER,
														SExceptionInfo.ExternalReturnable.YES,
														SExceptionInfo.ProtocolSpecificError.YES), 
							"Unable to send Audit Message!", 
							this.handler().buildCfgHierarchyInfo(), 
							e);
			else trans.stl().warn("An error happened when sending the Audit!", e);
		}
		
		return HandlerTerminationCondition.CONTINUE;
	}
}
