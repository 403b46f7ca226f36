/*
 * Acts as an XCPD initiating gateway: it fans an incoming cross-gateway patient discovery query
 * out to each configured community's responding gateway in parallel and merges the returned
 * patients into one response. classLoaded resolves the Communities configuration and the audit
 * flag once. execute validates the request, collects SAML assertion elements cached on the
 * transaction, and builds a response creator with sender and receiver swapped. It then calls
 * performXCPDQuery to fill that creator. Afterwards the query acknowledgement is OK when at least
 * one patient was added and NF otherwise, the request's query parameters are echoed, and the
 * marshalled message becomes the SOAP response.
 */
package com.lanbelor.hl7.v3.handler;

import com.lanbelor.audit.client.configuration.cs.AuditRepositoryClientConfiguration;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.config.interfaces.Communities;
import com.lanbelor.config.interfaces.Community;
import com.lanbelor.config.interfaces.security.SSLConfigType;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.generalpurpose.utils.thread.BaseMultiRunnable;
import com.lanbelor.generalpurpose.utils.thread.MultiRunnableContainer;
import com.lanbelor.hl7v3.clients.AuditClientConfiguration;
import com.lanbelor.hl7v3.clients.XCPDInitiatingGateway;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.extractor.AcknowledgementExtractor;
import com.lanbelor.hl7v3.extractor.CrossGatewayPatientDiscoveryExtractor;
import com.lanbelor.hl7v3.extractor.FindCandidatesExtractor;
import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.messages.HL7V3Action;
import com.lanbelor.hl7v3.messages.creators.CrossGatewayPatientResponseCreator;
import com.lanbelor.hl7v3.messages.creators.ResponseMessageCreator;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.util.MarshallingUtils;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.common.QueryResponse;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.security.saml.SAMLAssertionContainer;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.STLSoapUtil;

import org.w3c.dom.Element;

public class XCPDInitiatingGatewayHandler extends SusiHandlerExecutionCallBack<SusiSoapTransactionInstance>
{
	/**
	 * Found by searching the handler's configuration hierarchy for a Communities object;
	 * performXCPDQuery iterates its list.
	 */
	private Communities					communities					= null;
	private boolean						auditEnabled				= false;

	@Override
	public void classLoaded() throws CodeSystemException
	{
		super.classLoaded();
		this.communities = (Communities) this.handler().filter().resolveHierarchical(new COBIteratorFilterClass(Communities.class));
		this.auditEnabled = this.handler().getAttrValBool("auditEnabled", false);
	}

	@Override
	public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException
	{
		try
		{
			HL7V3Action action = HL7V3Action.forName(trans.data().soapAction().rqAction());
			// Only the XCPD query action is accepted; any other action ends as a
			// V3ProcessingFailed SException through the catch below.
			if (!HL7V3Action.XCPD_QUERY.equals(action))
			{
				throw new Exception(trans.data().soapAction().rqAction() + "is not supported!");
			}
			// The single body root element is unmarshalled, and only a PRPAIN201305UV02 query is
			// handled.
			Message msg = MessageUnmarshaller.unmarshall(STLSoapUtil.getSingleBodyRootElem(trans.data().soapRqBodyRootElem(), true));
			if (!(msg instanceof PRPAIN201305UV02))
			{
				throw new Exception("Message is not supported.");
			}
			PRPAIN201305UV02 query = (PRPAIN201305UV02) msg;
			
			Element[] assertionElements = null;
			// Assertions cached on the transaction under this key are forwarded to every
			// responding gateway. With none, assertionElements stays null and no consumer gets an
			// assertion.
			SAMLAssertionContainer assertionContainer = (SAMLAssertionContainer)trans.data().cachedObjects().get("SAMLAssertionContainer");
			if(assertionContainer != null && assertionContainer.list() != null && assertionContainer.list().size() > 0)
			{
				assertionElements = new Element[assertionContainer.list().size()];
				for(int i = 0; i < assertionContainer.list().size(); i++)
				{
					assertionElements[i] = assertionContainer.list().get(i).assertionElement();
				}
			}
			
			CrossGatewayPatientResponseCreator creator = new CrossGatewayPatientResponseCreator();
			// Sender and receiver are swapped: the query's receiver becomes the response sender,
			// and the query's sender becomes the response receiver.
			creator.setSender(CrossGatewayPatientDiscoveryExtractor.extractReceiverID(query), CrossGatewayPatientDiscoveryExtractor.extractReceiverOrganizationID(query));
			creator.addReceiver(CrossGatewayPatientDiscoveryExtractor.extractSenderID(query), CrossGatewayPatientDiscoveryExtractor.extractSenderOrganizationID(query));

			performXCPDQuery(query, creator, assertionElements, trans.stl());

			creator.addINFOAcknowledgement(query.getId());
			PRPAMT201306UV02QueryByParameter queryByParameter = CrossGatewayPatientDiscoveryExtractor.extractQueryByParameter(query);
			// getMessage(false) is read here only to count the patients added by performXCPDQuery
			// before the acknowledgement is chosen.
			if (FindCandidatesResponseExtractor.countPatient(creator.getMessage(false)) > 0)
			{
				// The three zero counts are passed the same way for both the OK and NF branches.
				creator.setQueryAck(CodeCreator.createCode(QueryResponse.OK.name(), CS.class), queryByParameter.getQueryId(), 0, 0, 0);
			}
			else
			{
				creator.setQueryAck(CodeCreator.createCode(QueryResponse.NF.name(), CS.class), queryByParameter.getQueryId(), 0, 0, 0);
			}

			// The parameter list, the optional match criteria and the query id are copied from the
			// request, so the response echoes what was asked.
			creator.setqueryByParameterParameterList(queryByParameter.getParameterList());
			if (queryByParameter.getMatchCriterionList() != null)
			{
				creator.setqueryByParameterMatchCriterionList(queryByParameter.getMatchCriterionList().getValue());
			}
			creator.setqueryByParameterQueryId(queryByParameter.getQueryId());
			trans.data().createSetSoapRsp(MessageMarshaller.toDocument(creator.getMessage()).getDocumentElement(), trans.stl());
		}
		catch (Exception e)
		{
			// SExceptions pass through unchanged; any other failure, including the unsupported
			// action or message, is wrapped with its message as V3ProcessingFailed.
			if(e instanceof SException)
			{
				throw (SException)e;
			}
			throw new SException(SExceptionInfoHl7V3Server.V3ProcessingFailed, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
		}
		return HandlerTerminationCondition.CONTINUE;
	}

	private void performXCPDQuery(PRPAIN201305UV02 rq, CrossGatewayPatientResponseCreator creator, Element[] assertions, STL log) throws Exception
	{
		// Each community with a responding gateway URL gets one runnable in this container, and
		// all runnables are awaited before any response is read.
		MultiRunnableContainer<PRPAIN201305UV02, PRPAIN201306UV02> threadContainer = new MultiRunnableContainer<PRPAIN201305UV02, PRPAIN201306UV02>(10, log);
		for (Community community : this.communities.list())
		{
			if (community.xcpdRspWSE() != null && community.xcpdRspWSE().URL() != null)
			{
				log.info("XCPDInitiatingGatewayHandler.performXCPDQuery: Adding the community, " + community.communityID() + ", RG to the thread pool!");

				// By default every community is sent the same request object; only a community
				// with a receiverOrganization property gets its own copy.
				PRPAIN201305UV02 query = rq;
				String receiverOrganization = community.propertyValue("receiverOrganization");
				if (receiverOrganization != null)
				{
					String receiverDevice = community.propertyValue("receiverDevice");
					if (receiverDevice == null)
					{
						receiverDevice = receiverOrganization;
					}
					// Copying through the XCPD marshaller and unmarshaller keeps the receiver
					// change out of the shared request and out of other communities' queries. When
					// receiverDevice is not configured, it takes the organization id.
					query = MarshallingUtils.convert(rq, MarshallerProvider.getXcpdGatewayMarshaller(),
							MarshallerProvider.getXcpdGatewayUnmarshaller(), PRPAIN201305UV02.class);
					FindCandidatesExtractor.extractReceiverID(query).setRoot(receiverDevice);
					FindCandidatesExtractor.extractReceiverOrganizationID(query).setRoot(receiverOrganization);
				}

				final XCPDInitiatingGateway consumer = new XCPDInitiatingGateway();
				consumer.setEndpoint(community.xcpdRspWSE());
				// The client SSL configuration is applied only when the endpoint URL begins with
				// "https".
				if(consumer.getEndpoint().toExternalForm().startsWith("https"))
				{
					consumer.setSSLConfiguration(community.xcpdRspWSE().sslConfig(SSLConfigType.Client));
				}
				
				if(assertions != null && assertions.length > 0)
				{
					consumer.setAssertion(assertions);
				}
				
				// When auditing is on, each consumer gets its own audit configuration, using this
				// handler's name as the source identifier, the non-V2 format and the shared audit
				// repository configuration instance.
				if (auditEnabled)
				{
					consumer.setAuditEnabled(true);
					AuditClientConfiguration auditConfiguration = new AuditClientConfiguration();
					auditConfiguration.setAuditSourceIdentifier(this.getName());
					auditConfiguration.setEntrepriseIdentifier("Example Vendor Inc");
					auditConfiguration.setUseV2format(false);
					auditConfiguration.setAuditRepositoryConfiguration(AuditRepositoryClientConfiguration.getInstance());
					consumer.setAuditConfiguration(auditConfiguration);
				}
				consumer.getSoapLoggingHandler().setLogger(log);
				// Tags this consumer's SOAP logging with the community id, so that entries from
				// parallel calls can be told apart in the shared log.
				consumer.getSoapLoggingHandler().setLoggingContext(community.communityID());

				BaseMultiRunnable<PRPAIN201305UV02, PRPAIN201306UV02> thread = new BaseMultiRunnable<PRPAIN201305UV02, PRPAIN201306UV02>(
						community.communityID(), query, log)
				{
					@Override
					public PRPAIN201306UV02 exec(PRPAIN201305UV02 query) throws Throwable
					{
						PRPAIN201306UV02 ret = null;
						try
						{
							// A failed send is logged as a warning and turned into an error
							// response for this query, so one failing community does not abort the
							// others.
							ret = consumer.crossGatewayPatientDiscoverySend(query);
						}
						catch (Throwable e)
						{
							log.addException(STLLevel.WARN, new STLException(e));
							ret = (PRPAIN201306UV02) ResponseMessageCreator.createResponseMessage(query, e.getMessage());
						}
						return ret;
					}
				};
				threadContainer.add(thread);
			}
			else
			{
				log.warn("XCPDInitiatingGatewayHandler.performXCPDQuery: RG URL missing for community, " + community.communityID() + ", do nothing!");
			}
		}

		// Blocks until every community runnable has finished, so all responses are available to
		// the loop below.
		threadContainer.waitForAll();

		for (BaseMultiRunnable<PRPAIN201305UV02, PRPAIN201306UV02> thread : threadContainer)
		{
			// A null response is skipped. A response with an unsuccessful acknowledgement,
			// including the error responses built in exec, is logged and skipped.
			PRPAIN201306UV02 rsp = thread.getRsp();
			if (rsp != null)
			{
				if (!AcknowledgementExtractor.isSuccess(rsp.getAcknowledgement()))
				{
					log.warn("XCPDInitiatingGatewayHandler.performXCPDQuery: Responding Gateway ," + thread.getThName() + ", retured an Error: !"
							+ AcknowledgementExtractor.extractErrorDetails(rsp));
					continue;
				}

				if (rsp.getControlActProcess() != null && rsp.getControlActProcess().getSubject() != null && rsp.getControlActProcess().getSubject().size() > 0)
				{
					for (PRPAIN201306UV02MFMIMT700711UV01Subject1 subject : rsp.getControlActProcess().getSubject())
					{
						if (subject == null)
						{
							continue;
						}

						// Each subject needs both a home community id and a patient. A subject
						// missing either is logged and dropped; otherwise the patient is added to
						// the response with its home community id.
						String homeCommunityID = CrossGatewayPatientDiscoveryExtractor.extractHomeCommunityID(subject);
						PRPAMT201310UV02Patient patient = null;
						if (subject.getRegistrationEvent() != null && subject.getRegistrationEvent().getSubject1() != null)
						{
							patient = subject.getRegistrationEvent().getSubject1().getPatient();
						}
						if (patient == null || homeCommunityID == null)
						{
							log.warn("XCPDInitiatingGatewayHandler.performXCPDQuery: Responding Gateway, " + thread.getThName() + ", returned a null "
									+ (homeCommunityID == null ? "homeCommunityID" : "patient") + "!");
							continue;
						}
						else
						{
							creator.addPatient(patient, homeCommunityID);
						}
					}
				}
			}
		}
	}

}
