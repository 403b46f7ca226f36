/*
 * Checks patient identity feeds (insert, update, delete, merge) and, after a successful insert,
 * forwards the patient to an XDS registry with its MPI id added. preExecute refuses EPR or MPI ids
 * in the patient's main id list and refuses race, ethnic group and religious affiliation data.
 * postExecute runs only when the PIX manager, XDS registry and source domains are all configured.
 * It finds the patient's source-domain id and asks the PIX manager for the matching MPI
 * identifier. It then appends that identifier to the request and sends the request to the registry
 * as a record-added message. These steps depend on the domain fields the base class fills in
 * classLoaded.
 */
package com.lanbelor.hl7.v3.handler.epd;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.config.interfaces.domain.Domains;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.extractor.AcknowledgementExtractor;
import com.lanbelor.hl7v3.extractor.GetIdentifiersResponseExtractor;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.extractor.RecordAddedExtractor;
import com.lanbelor.hl7v3.messages.HL7V3Action;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.hl7v3.ws.interfaces.Person;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.hl7.client.PixV3ClientResource;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.soap.STLSoapUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class PIXFeedHandler extends EPDHandler {

    /**
     * All four feed actions pass preExecute; postExecute forwards only inserts.
     */
    private static final List<HL7V3Action> SUPPORTED_ACTIONS = Arrays.asList(HL7V3Action.PATIENT_INSERT, HL7V3Action.PATIENT_UPDATE, HL7V3Action.PATIENT_DELETE, HL7V3Action.PATIENT_MERGE);

    /**
     * When any of these three is null, postExecute does no forwarding.
     */
    private PixV3ClientResource pixManagerResource = null;
    private PixV3ClientResource xdsRegistryResource = null;
    private List<String> sourceDomains = null;

    public PIXFeedHandler() {
        super();
    }

    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();
        try {
            // These lookups pass false, and a null result is treated as not configured.
            pixManagerResource = (PixV3ClientResource)handler().filter().resource("pixManager", false);
            xdsRegistryResource = (PixV3ClientResource)handler().filter().resource("xdsRegistry", false);
            Domains rawDomains = ((Domains)handler().filter().resource("sourceDomains", false));
            if (rawDomains != null) {
                // Each Domain is reduced to its domain() string, so later checks compare plain
                // strings with patient id roots.
                sourceDomains = rawDomains.list().stream().map(x -> x.domain()).collect(Collectors.toList());
            }
        } catch (Exception e) {
            throw new CodeSystemException("Unable to read mpiDomains", e);
        }
    }

    @Override
    public void preExecute(SusiSoapTransactionInstance trans) throws SException {
        super.preExecute(trans);

        try {
            HL7V3Action action = HL7V3Action.forName(trans.data().soapAction().rqAction());
            if (!SUPPORTED_ACTIONS.contains(action)) {
                throw new Exception(trans.data().soapAction().rqAction() + "is not supported!");
            }

            Message msg = MessageUnmarshaller.unmarshall(STLSoapUtil.getSingleBodyRootElem(trans.data().soapRqBodyRootElem(), true));
            // If the extractor finds no patient, all the checks below are skipped.
            Patient patient = PatientExtractor.extractPatient(msg);
            if (patient != null) {
                // An id whose root is the EPR domain, or below any MPI domain, is refused in the
                // main id list; such ids must go in asOtherIds.
                if (patient.getId().stream().filter(x -> eprDomain.domain().equals(x.getRoot())).findAny().isPresent()) {
                    throw new SException(SExceptionInfoHl7V3Server.SemanticValidationFailed, "EPR-PID must be placed in the asOtherIds section.", handler().buildCfgHierarchyInfo());
                }

                if (patient.getId().stream().filter(x -> mpiDomains.stream().map(Domain::domain).collect(Collectors.toList()).contains(x.getRoot())).findAny().isPresent()) {
                    throw new SException(SExceptionInfoHl7V3Server.SemanticValidationFailed, "MPI-PID must be placed in the asOtherIds section.", handler().buildCfgHierarchyInfo());
                }

                if (patient.getPatientPerson() != null && patient.getPatientPerson().getValue() != null) {
                    Person person = (Person)patient.getPatientPerson().getValue();
                    // Race, ethnic group and religious affiliation are each refused when present,
                    // and a non-empty list counts as present.
                    if (person.getRaceCode() != null && person.getRaceCode().size() > 0) {
                        throw new SException(SExceptionInfoHl7V3Server.SemanticValidationFailed, "raceCode element is not allowed.", handler().buildCfgHierarchyInfo());
                    }
                    if (person.getEthnicGroupCode() != null && person.getEthnicGroupCode().size() > 0) {
                        throw new SException(SExceptionInfoHl7V3Server.SemanticValidationFailed, "ethnicGroupCode element is not allowed.", handler().buildCfgHierarchyInfo());
                    }
                    if (person.getReligiousAffiliationCode() != null) {
                        throw new SException(SExceptionInfoHl7V3Server.SemanticValidationFailed, "religiousAffiliationCode element is not allowed.", handler().buildCfgHierarchyInfo());
                    }
                }
            }
        } catch (Exception e) {
            if (e instanceof SException)
                throw (SException) e;
            throw new SException(SExceptionInfoHl7V3Server.V3ProcessingFailed, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
        }
    }

    @Override
    public HandlerTerminationCondition postExecute(SusiSoapTransactionInstance trans) throws SException {
        try {
            HL7V3Action action = HL7V3Action.forName(trans.data().soapAction().rqAction());
            // Any other action, or any missing resource, returns CONTINUE without contacting other
            // services.
            if (HL7V3Action.PATIENT_INSERT.equals(action) && pixManagerResource != null && xdsRegistryResource != null && sourceDomains != null) {
                Message rsp = MessageUnmarshaller.unmarshall(STLSoapUtil.getSingleBodyRootElem(trans.data().soapRspBodyRootElem(), true));
                if(!(rsp instanceof MCCIIN000002UV01)) {
                    throw new SException(SExceptionInfoHl7V3Server.SchemaValidationFailed, rsp.getClass().getSimpleName() + "is not supported!", handler().buildCfgHierarchyInfo());
                }

                // Forwarding starts only after a successful acknowledgement from downstream. A
                // failed insert is left as it is.
                if (AcknowledgementExtractor.isSuccess(((MCCIIN000002UV01)rsp).getAcknowledgement())) {
                    PRPAIN201301UV02 msg = (PRPAIN201301UV02) MessageUnmarshaller.unmarshall(STLSoapUtil.getSingleBodyRootElem(trans.data().soapRqBodyRootElem(), true));
                    PRPAMT201301UV02Patient pat = RecordAddedExtractor.extractPatient(msg);
                    II sourceId = null;
                    List<II> ids = pat.getId();
                    if (ids != null) {
                        // Picks one id whose root is a source domain. Example: with source domain
                        // A and patient id roots A and B, the id with root A is used. If none
                        // matches, nothing is forwarded.
                        sourceId = ids.stream().filter(x -> sourceDomains.contains(x.getRoot())).findAny().orElse(null);
                    }
                    if (sourceId != null) { // pixManager relevant...
                        // The PIX manager is asked for the patient's ids in every MPI domain, each
                        // passed as an identifier holding only its domain root, and the call is
                        // logged through the transaction log.
                        PixV3Consumer pixv3Consumer =  pixManagerResource.createConsumer(trans.stl(), null);
                        pixv3Consumer.getSoapLoggingHandler().setLogger(trans.stl());
                        PRPAIN201309UV02 pixQuery = pixv3Consumer.getIdentifiersQueryParse(sourceId, mpiDomains.stream().map(x -> IdentifierCreator.createIdentifier(x.domain(), null)).collect(Collectors.toList()));
                        PRPAIN201310UV02 pixQueryRsp = pixv3Consumer.getIdentifiersQuerySend(pixQuery);
                        List<II> patientIDs = GetIdentifiersResponseExtractor.extractPatientIDs(pixQueryRsp);
                        // A failed query or an empty id list ends processing without an error.
                        if (AcknowledgementExtractor.isSuccess(pixQueryRsp.getAcknowledgement()) && patientIDs != null && patientIDs.size() > 0) {
                            // If ids come back but none belongs to an MPI domain, the insert fails
                            // with "no MPI-PID found!".
                            Optional<II> mpiPid = patientIDs.stream().filter(x -> mpiDomains.stream().map(Domain::domain).collect(Collectors.toList()).contains(x.getRoot())).findAny();
                            if (mpiPid.isPresent()) {
                                // The MPI id is appended to the parsed request, so the message
                                // sent to the registry carries it. The SOAP response is never
                                // changed here.
                                pat.getId().add(mpiPid.get());
                                PixV3Consumer xdsPixConsumer = xdsRegistryResource.createConsumer(trans.stl(), null);
                                MCCIIN000002UV01 xdsAck = xdsPixConsumer.recordAddedSend(msg);
                                // A non-success acknowledgement from the registry becomes a
                                // V3ProcessingFailed error for the transaction.
                                if (!AcknowledgementExtractor.isSuccess(xdsAck.getAcknowledgement())){
                                    throw new Exception("Forwarding to the XDS failed");
                                }
                            } else {
                                throw new Exception("no MPI-PID found!");
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            if (e instanceof SException)
                throw (SException) e;
            throw new SException(SExceptionInfoHl7V3Server.V3ProcessingFailed, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
        }
        return HandlerTerminationCondition.CONTINUE;
    }
}
