/*
 * Forwards HL7 v3 patient demographics queries (PDQ find-candidates) to a master patient index
 * when the local lookup found no patients, then writes the MPI's matches back as the SOAP
 * response. execute reads the incoming request and any response already on the transaction, and
 * stops early when local matches exist. Otherwise it copies the query and can narrow it with
 * adaptQueryToMPIStrategies, then sends it through the configured client and builds a new response
 * from the MPI result and the acknowledgement details. adaptQueryToMPIStrategies tries three
 * rewrites in a fixed order and returns the number of the first that applies, or -1;
 * isWildcardValid decides which name and address values are precise enough to keep. The
 * configuration read in classLoaded must be in place before execute runs, and execute returns
 * CONTINUE on every path that does not throw.
 */
package com.lanbelor.hl7.v3.handler.mpi;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.exception.SException;
import com.lanbelor.generalpurpose.utils.hl7.datetime.CommonTS;
import com.lanbelor.generalpurpose.utils.hl7.datetime.DataTypeException;
import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.FindCandidatesQueryByParameterCreator;
import com.lanbelor.hl7v3.extractor.FindCandidatesExtractor;
import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.messages.HL7V3Action;
import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.messages.creators.FindCandidatesResponseCreator;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.util.MarshallingUtils;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.AcknowledgementType;
import com.lanbelor.hl7v3.ws.common.AdxpCity;
import com.lanbelor.hl7v3.ws.common.AdxpPostalCode;
import com.lanbelor.hl7v3.ws.common.AdxpState;
import com.lanbelor.hl7v3.ws.common.AdxpStreetAddressLine;
import com.lanbelor.hl7v3.ws.common.AdxpStreetName;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.EnFamily;
import com.lanbelor.hl7v3.ws.common.EnGiven;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.IVLTS;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectAdministrativeGender;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectBirthTime;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectId;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectName;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02ParameterList;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02PatientAddress;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.QueryResponse;
import com.lanbelor.hl7v3.ws.common.ST;
import com.lanbelor.hl7v3.ws.holders.AcknowledgementDetailHolder;
import com.lanbelor.hl7v3.ws.holders.AddressHolder;
import com.lanbelor.hl7v3.ws.holders.EntityNameHolder;
import com.lanbelor.hl7v3.ws.interfaces.EntityNamePart;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.hl7.client.PdqV3ClientResource;
import com.lanbelor.susi.security.handler.SOAPExecutionHandler;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Only classLoaded writes the instance fields; each request's data lives in local variables of
 * execute.
 */
public class PDQQueryMPIIntegrationHandler extends SOAPExecutionHandler<SusiSoapTransactionInstance> {
    /**
     * Acknowledgement detail codes that make the rebuilt response an error (query response AE and
     * acknowledgement AE). The static block at the end of the class fills the set.
     */
    private static final Set<String> ERROR_CODES = new HashSet();
    /**
     * Client resource looked up under the name mpiPdqClient; execute builds a fresh PdqV3Consumer
     * from it for each forwarded query.
     */
    private PdqV3ClientResource mpiPdqClient;
    /**
     * Stays false unless the queryAdaptationEnabled item is configured. While false, execute sends
     * the copied query with strategy 0, changed only by clearing its initial quantity.
     */
    private boolean queryAdaptationEnabled;
    /**
     * Its domain string is accepted as an identifier root by strategy 1, together with the
     * notification domains.
     */
    private Domain communityDomain;
    /**
     * Plain domain strings of the configured notification domains. Strategy 1 keeps identifiers
     * whose root equals one of them.
     */
    private List<String> notificationDomains;
    /**
     * Null unless configured. It is handed to the query creator before each MPI call.
     */
    private String defaultMPIMatchAlgorithm;

    public PDQQueryMPIIntegrationHandler() {
    }

    /**
     * Resolves the handler's configuration once, when the class is loaded. Optional items keep
     * their defaults (false, null) when absent. Any exception raised while reading the
     * configuration is wrapped in CodeSystemException, so a bad configuration fails at load time
     * rather than on the first query.
     */
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();

        try {
            this.mpiPdqClient = (PdqV3ClientResource)this.handler().filter().resource("mpiPdqClient");
            this.communityDomain = this.handler().filter().domain("communityDomain");
            // The domains are mapped to plain strings so that strategy 1 can test membership with
            // List.contains.
            this.notificationDomains = this.handler().filter().domainsNN("notificationDomains").list().stream().map(Domain::domain).collect(Collectors.toList());
            if (this.handler().ciExists("defaultMPIMatchAlgorithm")) {
                this.defaultMPIMatchAlgorithm = this.handler().getCI("defaultMPIMatchAlgorithm").getValue();
            }

            if (this.handler().ciExists("queryAdaptationEnabled")) {
                // Boolean.parseBoolean gives true only for "true" in any case; every other value,
                // including null, leaves adaptation off.
                this.queryAdaptationEnabled = Boolean.parseBoolean(this.handler().getCI("queryAdaptationEnabled").getValue());
            }

        } catch (Exception e) {
            throw new CodeSystemException("Unable to load Handler " + this.getClass().getName() + " Configuration!", e);
        }
    }

    /**
     * Handles only PDQ queries. The MPI is consulted when the transaction has no response or its
     * response holds zero patients, and in that case the transaction's response is replaced by one
     * built here.
     */
    public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
        // The action comes from the request's SOAP action; any action other than PDQ_QUERY leaves
        // the transaction untouched.
        HL7V3Action action = HL7V3Action.forName(trans.data().soapAction().rqAction());
        if (!HL7V3Action.PDQ_QUERY.equals(action)) {
            return HandlerTerminationCondition.CONTINUE;
        } else {
            try {
                int resultCount = 0;
                PRPAIN201306UV02 rsp = null;
                // The request's sender and receiver are later swapped into the new response, and
                // its id is acknowledged.
                PRPAIN201305UV02 rq = (PRPAIN201305UV02)MessageUnmarshaller.unmarshall(trans.data().soapRqBodyRootElem());
                // An existing response is treated as the local lookup result. For example, 2 local
                // patients end processing here with that response left as it is, while 0 patients
                // lead on to the MPI call.
                if (trans.data().soapRspMessage() != null) {
                    rsp = (PRPAIN201306UV02)MessageUnmarshaller.unmarshall(trans.data().soapRspBodyRootElem());
                    resultCount = FindCandidatesResponseExtractor.countPatient(rsp);
                    trans.stl().info("PDQForward.forward: got " + resultCount + " patients found in the LOCAL PIX, The query will " + (resultCount > 0 ? "NOT" : "") + " be forwarded to the MPI.");
                    if (resultCount > 0) {
                        return HandlerTerminationCondition.CONTINUE;
                    }
                } else {
                    trans.stl().info("PDQForward.forward: No Response found! The query will be forwarded to the MPI.");
                }

                // The consumer is created per transaction. findCandidatesQueryParse yields the
                // request message whose query part is replaced further down.
                PdqV3Consumer consumer = ClientUtils.createClient(this.mpiPdqClient, PdqV3Consumer.class, trans);
                consumer.setAdministrativeGender("*");
                PRPAIN201306UV02 mpiResponse = null;
                PRPAIN201305UV02 mpiRequest = consumer.findCandidatesQueryParse();
                PRPAMT201306UV02QueryByParameter originalQueryByParameter = FindCandidatesExtractor.extractQueryByParameter(rq);
                // The query is passed through the PDQ supplier marshaller and unmarshaller into a
                // separate object. Adaptation can then rewrite queryByParameter while
                // originalQueryByParameter is still available to echo in the response.
                PRPAMT201306UV02QueryByParameter queryByParameter = MarshallingUtils.convert(originalQueryByParameter, MarshallerProvider.getPdqSupplierMarshaller(), MarshallerProvider.getPdqSupplierUnmarshaller(), PRPAMT201306UV02QueryByParameter.class);
                // Initial quantity and its code are cleared, so the local query's paging request
                // is not passed on to the MPI.
                queryByParameter.setInitialQuantity(null);
                queryByParameter.setInitialQuantityCode(null);
                // 0 means the query is sent unadapted. Adaptation returns 1, 2 or 3, or -1 when no
                // rule fits, and -1 suppresses the MPI call.
                int strategy = 0;
                if (this.queryAdaptationEnabled) {
                    strategy = adaptQueryToMPIStrategies(queryByParameter, this.notificationDomains, this.communityDomain.domain());
                }

                // Details from the local response, when it exists and has acknowledgements, are
                // copied first. One detail about the MPI call is then appended, so the rebuilt
                // response reports both.
                List<AcknowledgementDetailHolder> acknowledgementDetailHolder = new ArrayList();
                if (rsp != null && rsp.getAcknowledgement() != null) {
                    rsp.getAcknowledgement().stream().flatMap((x) -> {
                        return x.getAcknowledgementDetail().stream();
                    }).map(AcknowledgementDetailHolder::new).forEach(acknowledgementDetailHolder::add);
                }

                // Any strategy other than -1, including 0 when adaptation is off, leads to an MPI
                // call.
                if (strategy != -1) {
                    try {
                        trans.stl().info("PDQForward.forward: The call is being forwarded to the MPI endpoint using strategy # " + strategy + " : " + consumer.getEndpoint().toExternalForm());
                        (new FindCandidatesQueryByParameterCreator(queryByParameter)).setMatchAlgorithm(this.defaultMPIMatchAlgorithm);
                        // The adapted query replaces the one in the parsed request message.
                        mpiRequest.getControlActProcess().setQueryByParameter(ObjectFactories.pdqsupplierObjectFactory.createPRPAIN201305UV02QUQIMT021001UV01ControlActProcessQueryByParameter(queryByParameter));
                        // The send is delegated to PatientUtils.callServer with a lambda that
                        // performs findCandidatesQuerySend. The failure text and the connection
                        // and PDQ-query exception infos go along with it.
                        mpiResponse = (PRPAIN201306UV02)PatientUtils.callServer((client, request) -> {
                            return ((PdqV3Consumer)client).findCandidatesQuerySend((PRPAIN201305UV02)request);
                        }, consumer, mpiRequest, "PDQ forward to the MPI Failed.", SExceptionInfoLocalMPISync.MPI_CONNECTION_INFO, SExceptionInfoLocalMPISync.MPI_INTEGRATION_PDQ_QUERY_INFO, true);
                        trans.stl().info("PDQForward.forward: The call was forwarded  successfully to the MPI endpoint");
                        // A successful call adds an informational detail, coded AA, that names the
                        // strategy used.
                        acknowledgementDetailHolder.add(new AcknowledgementDetailHolder(CodeCreator.createCode(AcknowledgementType.AA.name(), CE.class), AcknowledgementDetailType.I, (String)null, "The call was forwarded  successfully to the MPI endpoint uisng strategy # " + strategy));
                    } catch (MPIIntegrationException e) {
                        trans.stl().error("PDQForward.forward: The call to the MPI endpoint: " + consumer.getEndpoint().toExternalForm() + " didn't succeed.");

                        try {
                            // Errors raised while processing the failure are swallowed so that the
                            // warning detail is still added.
                            ClientUtils.process(e, trans.stl());
                        } catch (Exception e1) {
                            // failures while processing the MPI error are ignored
                        }

                        acknowledgementDetailHolder.add(new AcknowledgementDetailHolder(CodeCreator.createCode(AcknowledgementType.AA.name(), CE.class), AcknowledgementDetailType.W, (String)null, "The call to the MPI endpoint didn't succeed: " + e.getMessage()));
                    }
                } else {
                    // With strategy -1 no request is sent. A warning detail explains why, and the
                    // response is still built below.
                    trans.stl().info("PDQForward.forward: The call to the MPI can not be performed. NO suitable strategy found.");
                    acknowledgementDetailHolder.add(new AcknowledgementDetailHolder(CodeCreator.createCode(AcknowledgementType.AA.name(), CE.class), AcknowledgementDetailType.W, (String)null, "The call to the MPI can not be performed. NO suitable strategy found."));
                }

                // The response echoes the original, unadapted query and swaps the request's
                // parties: the request's receiver becomes the sender and its sender becomes the
                // receiver.
                FindCandidatesResponseCreator creator = new FindCandidatesResponseCreator();
                creator.setqueryByParameter(originalQueryByParameter);
                creator.setSender(FindCandidatesExtractor.extractReceiverID(rq), FindCandidatesExtractor.extractReceiverOrganizationID(rq));
                creator.addReceiver(FindCandidatesExtractor.extractSenderID(rq), FindCandidatesExtractor.extractSenderOrganizationID(rq));
                // Error state depends only on detail codes found in ERROR_CODES. A detail coded AE
                // carried over from the local response makes both the query response and the
                // acknowledgement AE; the details added in this method are all coded AA.
                boolean isError = acknowledgementDetailHolder != null && acknowledgementDetailHolder.stream().anyMatch((x) -> {
                    return x.getDetailCode() != null && x.getDetailCode().getCode() != null && ERROR_CODES.contains(x.getDetailCode().getCode());
                });
                // Precedence of the response code: OK when the MPI returned at least one patient,
                // otherwise AE if there is an error detail, otherwise NF. For example, 3 MPI
                // matches together with an AE detail give query response OK, while the
                // acknowledgement is still AE.
                QueryResponse responseCode = isError ? QueryResponse.AE : QueryResponse.NF;
                // Only MPI patients are counted. Execution reaches this point only when the local
                // response was missing or held no patients, so no local patients need merging.
                int count = FindCandidatesResponseExtractor.countPatient(mpiResponse);
                if (count > 0) {
                    responseCode = QueryResponse.OK;
                    count = FindCandidatesResponseExtractor.countPatient(mpiResponse);
                    trans.stl().info("PDQForward.forward:" + count + " Matches Found in the MPI, adding to the Response.");

                    // Each MPI patient is copied by index into the new response, in the MPI's
                    // order.
                    for(int i = 0; i < count; ++i) {
                        creator.addPatient(FindCandidatesResponseExtractor.extractPatient(mpiResponse, i));
                    }
                }

                // The query id comes from the copied query, which adaptation does not change. The
                // MPI patient count fills both count arguments.
                creator.setQueryAck(CodeCreator.createCode(responseCode.name(), CS.class), queryByParameter.getQueryId(), count, count, 0);
                creator.addAcknowledgement(rq.getId(), isError ? AcknowledgementType.AE : AcknowledgementType.AA, acknowledgementDetailHolder);
                // The marshalled response replaces the transaction's SOAP response, so later
                // handlers see the MPI result instead of the local one.
                trans.data().createSetSoapRsp(MessageMarshaller.toDocument(creator.getMessage()).getDocumentElement(), trans.stl());
                return HandlerTerminationCondition.CONTINUE;
            } catch (Exception e) {
                if (e instanceof SException) {
                    throw (SException)e;
                } else {
                    throw new SException(SExceptionInfoLocalMPISync.MPI_INTEGRATION_PDQ_QUERY_INFO, e.getMessage(), this.handler().buildCfgHierarchyInfo(), e);
                }
            }
        }
    }

    /**
     * Rewrites the query's parameter list in place for the MPI and returns the number of the
     * chosen strategy. Every check reads the original parameter list, and only the winning
     * strategy replaces it. Strategies 1 and 3 also clear any match algorithm, while strategy 2
     * keeps it. When the result is -1, input is left unchanged.
     */
    private static int adaptQueryToMPIStrategies(PRPAMT201306UV02QueryByParameter input, List<String> notificationDomains, String communityDomain) throws DataTypeException {
        int selectedStrategy = -1;
        PRPAMT201306UV02ParameterList inputParameterList = input.getParameterList();
        List selectedIdentifiers;
        int i;
        // Strategy 1 keeps only identifiers whose root is a notification domain or the community
        // domain. For example, one id rooted in the community domain and one in an unlisted domain
        // give a single LivingSubject.id entry that holds only the first.
        if (inputParameterList.getLivingSubjectId() != null && inputParameterList.getLivingSubjectId().size() > 0) {
            selectedIdentifiers = new ArrayList();

            for(i = 0; i < inputParameterList.getLivingSubjectId().size(); ++i) {
                if (inputParameterList.getLivingSubjectId().get(i).getValue() != null) {
                    PRPAMT201306UV02LivingSubjectId subjectId = new PRPAMT201306UV02LivingSubjectId();
                    Iterator idIterator = inputParameterList.getLivingSubjectId().get(i).getValue().iterator();

                    while(idIterator.hasNext()) {
                        II id = (II)idIterator.next();
                        // Identifiers without a root are always dropped.
                        if (id.getRoot() != null && (notificationDomains.contains(id.getRoot()) || id.getRoot().equals(communityDomain))) {
                            subjectId.getValue().add(id);
                        }
                    }

                    // A parameter whose identifiers were all filtered out is left out rather than
                    // sent empty.
                    if (subjectId.getValue().size() > 0) {
                        ST livingSubjectIdText = new ST();
                        livingSubjectIdText.setValue("LivingSubject.id");
                        subjectId.setSemanticsText(livingSubjectIdText);
                        selectedIdentifiers.add(subjectId);
                    }
                }
            }

            // Any surviving identifier selects strategy 1. The new list then holds identifiers
            // only, discarding names, birth time, gender and address.
            if (selectedIdentifiers.size() > 0) {
                selectedStrategy = 1;
                PRPAMT201306UV02ParameterList parameterList = new PRPAMT201306UV02ParameterList();

                for(i = 0; i < selectedIdentifiers.size(); ++i) {
                    parameterList.getLivingSubjectId().add((PRPAMT201306UV02LivingSubjectId)selectedIdentifiers.get(i));
                }

                input.setParameterList(parameterList);
                if (input.getMatchCriterionList() != null && input.getMatchCriterionList().getValue() != null && input.getMatchCriterionList().getValue().getMatchAlgorithm() != null) {
                    input.getMatchCriterionList().getValue().setMatchAlgorithm(null);
                }
            }
        }

        // Strategy 2 is tried only when no identifier survived. It sends names that have a precise
        // enough family part, plus birth time, gender and address taken from the original list.
        if (selectedStrategy == -1 && inputParameterList.getLivingSubjectName() != null && inputParameterList.getLivingSubjectName().size() > 0) {
            selectedIdentifiers = new ArrayList();

            for(i = 0; i < inputParameterList.getLivingSubjectName().size(); ++i) {
                if (inputParameterList.getLivingSubjectName().get(i).getValue() != null) {
                    PRPAMT201306UV02LivingSubjectName subjectName = new PRPAMT201306UV02LivingSubjectName();

                    for(int j = 0; j < inputParameterList.getLivingSubjectName().get(i).getValue().size(); ++j) {
                        EntityNameHolder holder = new EntityNameHolder(inputParameterList.getLivingSubjectName().get(i).getValue().get(j));
                        PN name = new PN();
                        int k;
                        if (holder.getFamily() != null) {
                            for(k = 0; k < holder.getFamily().size(); ++k) {
                                // A family part needs at least three characters before any '*':
                                // 'Smi*' passes and 'Sm*' fails. Only a passing family part
                                // selects strategy 2.
                                if (isWildcardValid(((EntityNamePart)holder.getFamily().get(k)).getValue(), "*", 4)) {
                                    selectedStrategy = 2;
                                    EnFamily partName = new EnFamily();
                                    partName.setValue(((EntityNamePart)holder.getFamily().get(k)).getValue());
                                    name.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createENFamily(partName));
                                }
                            }
                        }

                        // Given parts follow the same rule and are kept alongside the family
                        // parts, but on their own they never select strategy 2.
                        if (holder.getGiven() != null) {
                            for(k = 0; k < holder.getGiven().size(); ++k) {
                                if (isWildcardValid(((EntityNamePart)holder.getGiven().get(k)).getValue(), "*", 4)) {
                                    EnGiven partName = new EnGiven();
                                    partName.setValue(((EntityNamePart)holder.getGiven().get(k)).getValue());
                                    name.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createENGiven(partName));
                                }
                            }
                        }

                        // A name with no surviving part is dropped, so no empty PN is sent.
                        if (name.getContent().size() > 0) {
                            subjectName.getValue().add(name);
                        }
                    }

                    if (subjectName.getValue().size() > 0) {
                        ST st = new ST();
                        st.setValue("LivingSubject.name");
                        subjectName.setSemanticsText(st);
                        selectedIdentifiers.add(subjectName);
                    }
                }
            }

            // When no family part passed, the collected names are discarded and the original list
            // stays in place.
            if (selectedStrategy != -1) {
                PRPAMT201306UV02ParameterList parameterList = new PRPAMT201306UV02ParameterList();

                for(i = 0; i < selectedIdentifiers.size(); ++i) {
                    parameterList.getLivingSubjectName().add((PRPAMT201306UV02LivingSubjectName)selectedIdentifiers.get(i));
                }

                // Only the first value of the first birth-time parameter is used. It is passed
                // through CommonTS and its date value becomes the interval value; a parse failure
                // surfaces as DataTypeException.
                if (inputParameterList.getLivingSubjectBirthTime() != null && inputParameterList.getLivingSubjectBirthTime().size() > 0 && inputParameterList.getLivingSubjectBirthTime().get(0) != null && inputParameterList.getLivingSubjectBirthTime().get(0).getValue() != null && inputParameterList.getLivingSubjectBirthTime().get(0).getValue().get(0) != null && inputParameterList.getLivingSubjectBirthTime().get(0).getValue().get(0).getValue() != null) {
                    PRPAMT201306UV02LivingSubjectBirthTime parWrapper = new PRPAMT201306UV02LivingSubjectBirthTime();
                    IVLTS ivlts = new IVLTS();
                    ivlts.setValue((new CommonTS(inputParameterList.getLivingSubjectBirthTime().get(0).getValue().get(0).getValue())).getDateValue());
                    parWrapper.getValue().add(ivlts);
                    ST st = new ST();
                    st.setValue("LivingSubject.birthTime");
                    parWrapper.setSemanticsText(st);
                    parameterList.getLivingSubjectBirthTime().add(parWrapper);
                }

                // Only the first gender value is carried over, and only when both its value and
                // its code are set. The same CE object from the original list is added to the new
                // one.
                if (inputParameterList.getLivingSubjectAdministrativeGender() != null && inputParameterList.getLivingSubjectAdministrativeGender().size() > 0 && inputParameterList.getLivingSubjectAdministrativeGender().get(0) != null && inputParameterList.getLivingSubjectAdministrativeGender().get(0).getValue() != null && inputParameterList.getLivingSubjectAdministrativeGender().get(0).getValue().get(0) != null && inputParameterList.getLivingSubjectAdministrativeGender().get(0).getValue().get(0).getValue() != null && inputParameterList.getLivingSubjectAdministrativeGender().get(0).getValue().get(0).getCode() != null) {
                    PRPAMT201306UV02LivingSubjectAdministrativeGender parWrapper = new PRPAMT201306UV02LivingSubjectAdministrativeGender();
                    parWrapper.getValue().add(inputParameterList.getLivingSubjectAdministrativeGender().get(0).getValue().get(0));
                    ST st = new ST();
                    st.setValue("LivingSubject.administrativeGender");
                    parWrapper.setSemanticsText(st);
                    parameterList.getLivingSubjectAdministrativeGender().add(parWrapper);
                }

                // Address parts are filtered by precision. A state containing any '*' is dropped,
                // a postal code needs at least one character before '*', and a city, street
                // address line or street name needs at least three.
                if (inputParameterList.getPatientAddress() != null && inputParameterList.getPatientAddress().size() > 0) {
                    selectedIdentifiers = new ArrayList();

                    for(i = 0; i < inputParameterList.getPatientAddress().size(); ++i) {
                        if (inputParameterList.getPatientAddress().get(i).getValue() != null) {
                            PRPAMT201306UV02PatientAddress patientAddress = new PRPAMT201306UV02PatientAddress();

                            int k;
                            for(int j = 0; j < inputParameterList.getPatientAddress().get(i).getValue().size(); ++j) {
                                AddressHolder holder = new AddressHolder(inputParameterList.getPatientAddress().get(i).getValue().get(j));
                                AD address = new AD();
                                if (holder.getStateList() != null) {
                                    for(k = 0; k < holder.getStateList().size(); ++k) {
                                        if (holder.getStateList().get(k) != null && !holder.getStateList().get(k).contains("*")) {
                                            AdxpState partAddress = new AdxpState();
                                            partAddress.setValue(holder.getStateList().get(k));
                                            address.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createADState(partAddress));
                                        }
                                    }
                                }

                                if (holder.getPostalCodeList() != null) {
                                    for(k = 0; k < holder.getPostalCodeList().size(); ++k) {
                                        if (isWildcardValid(holder.getPostalCodeList().get(k), "*", 2)) {
                                            AdxpPostalCode partAddress = new AdxpPostalCode();
                                            partAddress.setValue(holder.getPostalCodeList().get(k));
                                            address.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createADPostalCode(partAddress));
                                        }
                                    }
                                }

                                if (holder.getCityList() != null) {
                                    for(k = 0; k < holder.getCityList().size(); ++k) {
                                        if (isWildcardValid(holder.getCityList().get(k), "*", 4)) {
                                            AdxpCity partAddress = new AdxpCity();
                                            partAddress.setValue(holder.getCityList().get(k));
                                            address.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createADCity(partAddress));
                                        }
                                    }
                                }

                                if (holder.getStreetAddressLineList() != null) {
                                    for(k = 0; k < holder.getStreetAddressLineList().size(); ++k) {
                                        if (isWildcardValid(holder.getStreetAddressLineList().get(k), "*", 4)) {
                                            AdxpStreetAddressLine partAddress = new AdxpStreetAddressLine();
                                            partAddress.setValue(holder.getStreetAddressLineList().get(k));
                                            address.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createADStreetAddressLine(partAddress));
                                        }
                                    }
                                }

                                if (holder.getStreetNameList() != null) {
                                    for(k = 0; k < holder.getStreetNameList().size(); ++k) {
                                        if (isWildcardValid(holder.getStreetNameList().get(k), "*", 4)) {
                                            AdxpStreetName partAddress = new AdxpStreetName();
                                            partAddress.setValue(holder.getStreetNameList().get(k));
                                            address.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createADStreetName(partAddress));
                                        }
                                    }
                                }

                                if (address.getContent().size() > 0) {
                                    patientAddress.getValue().add(address);
                                }
                            }

                            // Only addresses that keep at least one part form a Patient.addr
                            // parameter.
                            if (patientAddress.getValue().size() > 0) {
                                ST st = new ST();
                                st.setValue("Patient.addr");
                                patientAddress.setSemanticsText(st);
                                selectedIdentifiers.add(patientAddress);
                            }
                        }
                    }

                    for(i = 0; i < selectedIdentifiers.size(); ++i) {
                        parameterList.getPatientAddress().add((PRPAMT201306UV02PatientAddress)selectedIdentifiers.get(i));
                    }
                }

                // The strategy 2 list replaces the original, and the match criterion is left as it
                // was.
                input.setParameterList(parameterList);
            }
        }

        // Strategy 3 is the last resort. It needs a birth time and at least one given name with no
        // '*'; family names, gender and address are not sent.
        if (selectedStrategy == -1) {
            PRPAMT201306UV02ParameterList parameterList = new PRPAMT201306UV02ParameterList();
            if (inputParameterList.getLivingSubjectBirthTime() != null && inputParameterList.getLivingSubjectBirthTime().size() > 0 && inputParameterList.getLivingSubjectBirthTime().get(0) != null && inputParameterList.getLivingSubjectBirthTime().get(0).getValue() != null && inputParameterList.getLivingSubjectBirthTime().get(0).getValue().get(0) != null && inputParameterList.getLivingSubjectBirthTime().get(0).getValue().get(0).getValue() != null) {
                selectedIdentifiers = new ArrayList();
                if (inputParameterList.getLivingSubjectName() != null && inputParameterList.getLivingSubjectName().size() > 0) {
                    for(i = 0; i < inputParameterList.getLivingSubjectName().size(); ++i) {
                        if (inputParameterList.getLivingSubjectName().get(i).getValue() != null) {
                            PRPAMT201306UV02LivingSubjectName subjectName = new PRPAMT201306UV02LivingSubjectName();

                            for(int j = 0; j < inputParameterList.getLivingSubjectName().get(i).getValue().size(); ++j) {
                                EntityNameHolder holder = new EntityNameHolder(inputParameterList.getLivingSubjectName().get(i).getValue().get(j));
                                if (holder.getGiven() != null && holder.getGiven().size() > 0) {
                                    PN name = new PN();

                                    for(int k = 0; k < holder.getGiven().size(); ++k) {
                                        // Here any '*' rules a given name out, which is stricter
                                        // than the strategy 2 check: 'Anna' passes and 'Ann*'
                                        // fails.
                                        if (((EntityNamePart)holder.getGiven().get(k)).getValue() != null && !((EntityNamePart)holder.getGiven().get(k)).getValue().contains("*")) {
                                            selectedStrategy = 3;
                                            EnGiven givenname = new EnGiven();
                                            givenname.setValue(((EntityNamePart)holder.getGiven().get(k)).getValue());
                                            name.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createENGiven(givenname));
                                        }
                                    }

                                    if (name.getContent().size() > 0) {
                                        subjectName.getValue().add(name);
                                    }
                                }
                            }

                            if (subjectName.getValue().size() > 0) {
                                ST st = new ST();
                                st.setValue("LivingSubject.name");
                                subjectName.setSemanticsText(st);
                                selectedIdentifiers.add(subjectName);
                            }
                        }
                    }
                }

                // When no given name qualifies, strategy 3 also fails and input stays unchanged.
                if (selectedIdentifiers.size() > 0) {
                    for(i = 0; i < selectedIdentifiers.size(); ++i) {
                        parameterList.getLivingSubjectName().add((PRPAMT201306UV02LivingSubjectName)selectedIdentifiers.get(i));
                    }

                    PRPAMT201306UV02LivingSubjectBirthTime parWrapper = new PRPAMT201306UV02LivingSubjectBirthTime();
                    IVLTS ivlts = new IVLTS();
                    // Unlike strategy 2, the birth-time value is copied as it is, without CommonTS
                    // conversion.
                    ivlts.setValue(inputParameterList.getLivingSubjectBirthTime().get(0).getValue().get(0).getValue());
                    parWrapper.getValue().add(ivlts);
                    ST st = new ST();
                    st.setValue("LivingSubject.birthTime");
                    parWrapper.setSemanticsText(st);
                    parameterList.getLivingSubjectBirthTime().add(parWrapper);
                    input.setParameterList(parameterList);
                    // As with strategy 1, the match algorithm is cleared from the adapted query.
                    if (input.getMatchCriterionList() != null && input.getMatchCriterionList().getValue() != null && input.getMatchCriterionList().getValue().getMatchAlgorithm() != null) {
                        input.getMatchCriterionList().getValue().setMatchAlgorithm(null);
                    }
                }
            }
        }

        return selectedStrategy;
    }

    /**
     * Returns true for a non-null value that has no wildcard, or whose first wildcard sits at
     * index startingIndex - 1 or later. With startingIndex 4, 'Mill*' (index 4) and 'Mil*' (index
     * 3) pass, while 'Mi*' (index 2) and '*' fail. A null value or wildcard, or a startingIndex of
     * zero or less, gives false. An empty value has no wildcard, so it passes. Only the first
     * wildcard is checked, so 'Mil*er*' passes.
     */
    private static boolean isWildcardValid(String value, String wildCard, int startingIndex) {
        boolean ret = false;
        if (value != null && wildCard != null && startingIndex > 0) {
            if (value.contains(wildCard)) {
                if (value.indexOf(wildCard) > startingIndex - 2) {
                    ret = true;
                }
            } else {
                ret = true;
            }
        }

        return ret;
    }

    static {
        // The set is filled once at class initialization and is not changed afterwards.
        ERROR_CODES.add("CE");
        ERROR_CODES.add("AE");
    }
}
