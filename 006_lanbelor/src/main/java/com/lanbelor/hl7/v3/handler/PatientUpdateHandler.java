/*
 * Resolves a patient identifier for the current SOAP transaction and sends a revise-record message
 * for that patient to a PIX manager. classLoaded reads the clients, resolver, update mode and
 * optional source-domain set once, and execute uses them for each transaction. The identifier
 * comes from the resolver first. If that yields nothing, it falls back to the patient ids inside
 * an insert, update or merge feed message, and the result is then narrowed to the source domains.
 * When a PDQ client is configured, the full patient record is fetched by those ids and converted
 * to the PIX message type; otherwise a record holding only the ids is built. Any failure surfaces
 * as an SException, and success lets the handler chain continue.
 */
package com.lanbelor.hl7.v3.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.config.interfaces.domain.Domains;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.generalpurpose.utils.hl7.PatIdImpl;
import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.clients.UpdateReasonCode;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.messages.HL7V3Action;
import com.lanbelor.hl7v3.messages.patient.creators.RecordRevisedPatientCreator;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.util.MarshallingUtils;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.susi.core.resolver.ValueResolverBase;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.hl7.client.PdqV3ClientResource;
import com.lanbelor.susi.hl7.client.PixV3ClientResource;
import com.lanbelor.susi.hl7.client.ResponseParser;
import com.lanbelor.susi.security.handler.SOAPExecutionHandler;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PatientUpdateHandler extends SOAPExecutionHandler<SusiSoapTransactionInstance>
{
    /**
     * Only these request actions carry a patient in the body, so the SOAP body is unmarshalled
     * only for them when the resolver yields nothing.
     */
    private static List<HL7V3Action> RQ_SUPPORTED_ACTIONS = Arrays.asList(HL7V3Action.PATIENT_INSERT, HL7V3Action.PATIENT_UPDATE, HL7V3Action.PATIENT_MERGE);
    /**
     * Serves both as the attribute default and as the fallback when the configured text matches no
     * constant.
     */
    private static final UpdateReasonCode DEFAULT_UPDATE_MODE= UpdateReasonCode.OVERLAY;

    private ValueResolverBase<?> patientIdentifierResolver  = null;
    private PixV3ClientResource pixClient                   = null;
    private PdqV3ClientResource pdqClient                   = null;
    private UpdateReasonCode    updateMode                  = null;
    /**
     * Roots of the configured source domains. Null means no filtering at all, whereas an empty set
     * would remove every identifier.
     */
    private Set<String>         sourceDomains               = null;

    public PatientUpdateHandler()
    {
        super();
    }

    @Override
    public void classLoaded() throws CodeSystemException
    {
        super.classLoaded();
        // The PIX client is requested with the flag true, while the PDQ client and source domains
        // use false; execute uses the PIX client unconditionally.
        this.pixClient  = (PixV3ClientResource) this.handler().filter().resource("pixClient", true);
        this.patientIdentifierResolver = (ValueResolverBase)this.handler().getCP("patientIdentifierResolver");
        String updateModeValue = this.handler().getAttrVal("updateMode", DEFAULT_UPDATE_MODE.name());
        // Matching ignores case, so "overlay" selects OVERLAY; a value matching no constant yields
        // the default instead of failing.
        this.updateMode = Stream.of(UpdateReasonCode.values()).filter(x -> x.name().equalsIgnoreCase(updateModeValue)).findAny().orElse(DEFAULT_UPDATE_MODE);
        this.pdqClient = (PdqV3ClientResource) this.handler().filter().resource("pdqClient", false);
        // Each Domain contributes its domain() value, which execute compares with an identifier's
        // root.
        Domains sourceDomainsResource = (Domains) this.handler().filter().resource("sourceDomains",false);
        if(sourceDomainsResource != null)
        {
            try
            {
                this.sourceDomains                  = sourceDomainsResource.list().stream().map(Domain::domain).collect(Collectors.toSet());
            }
            catch(Exception e)
            {
                // Wraps any failure while listing domains, so a bad domain configuration fails at
                // load time rather than per transaction.
                throw new CodeSystemException("Unable to parse Domains", e);
            }
        }
    }

    @Override
    public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException
    {
        try
        {
            trans.stl().info(CommandUtils.currentTime() + ": Extracting the Patient Identifier");
            List<II> patientIdentifier = null;
            if(this.patientIdentifierResolver != null)
            {
                trans.stl().info(CommandUtils.currentTime() + ": Identifier Resolver is NOT Null, resolving the Patient Identifier");
                // The resolved string is handed to PatIdImpl, whose root and extension become the
                // single II used for the update.
                String patientIdentifierCXValue = this.patientIdentifierResolver.resolveValue(trans.data(), null, trans.stl());
                trans.stl().info(CommandUtils.currentTime() + ": Resolved Identifier: " + patientIdentifierCXValue);
                if (patientIdentifierCXValue != null)
                {
                    PatIdImpl patId = new PatIdImpl(patientIdentifierCXValue);
                    // Wrapped in a new ArrayList because an Arrays.asList list is fixed size, and
                    // removeIf below would otherwise throw when it removes an element.
                    patientIdentifier = new ArrayList<>(Arrays.asList(IdentifierCreator.createIdentifier(patId.getRoot(), patId.getExtension())));
                }
            }
            // Reached either when no resolver is configured or when it resolved to null.
            if (patientIdentifier == null)
            {
                trans.stl().info(CommandUtils.currentTime() + ": The Patient Identifier is NULL, checking the Soap Message");
                // If the request action maps to none of the three feed actions, the identifier
                // stays null and the exception below is thrown.
                HL7V3Action action = HL7V3Action.forName(trans.data().soapAction().rqAction());
                if (RQ_SUPPORTED_ACTIONS.contains(action))
                {
                    trans.stl().info(CommandUtils.currentTime() + ": The Soap action is a Feed Transaction, extracting Patient Identifier");
                    Message msg = MessageUnmarshaller.unmarshall(trans.data().soapRqBodyRootElem());
                    Patient patient = PatientExtractor.extractPatient(msg);
                    if (patient != null)
                    {
                        trans.stl().info(CommandUtils.currentTime() + ": Patient extracting, getting Patient Identifier");
                        // All ids of the patient are taken, possibly from several domains; the
                        // source-domain filter below narrows them.
                        patientIdentifier = patient.getId();
                    }
                }
            }
            if(this.sourceDomains != null && patientIdentifier != null)
            {
                trans.stl().info(CommandUtils.currentTime() + ": Source Domains is NOT null, filtering Identifiers");
                // Keeps only identifiers whose root is a configured source domain; for example,
                // ids with roots A and B and sourceDomains {A} leave only the A id.
                patientIdentifier.removeIf(x -> !this.sourceDomains.contains(x.getRoot()));
            }
            // Without an identifier (of a source domain) there is no patient to update.
            if(patientIdentifier == null || patientIdentifier.isEmpty())
            {
                throw new SException(SExceptionInfoHl7V3Server.PatientIdentifierIsNull, "No Patient Identifier Found", handler().buildCfgHierarchyInfo());
            }
            PRPAMT201302UV02Patient patient = null;
            if(this.pdqClient != null)
            {
                trans.stl().info(CommandUtils.currentTime() + ": Pdq Client is NOT Null, querying the PDS for Patient Details");
                // Throws unless the PDQ query returns exactly one patient, so an unknown or
                // ambiguous id stops the update before PIX is contacted.
                PRPAMT201310UV02Patient responsePatient = findPatient(this.pdqClient, patientIdentifier, trans);
                trans.stl().info(CommandUtils.currentTime() + ": Patient found in the PDS");
                // The PDQ response patient type differs from the one the PIX message expects. The
                // conversion marshals with the PDQ supplier marshaller and unmarshals into
                // PRPAMT201302UV02Patient with the PIX manager unmarshaller.
                patient = MarshallingUtils.convert(responsePatient, MarshallerProvider.getPdqSupplierMarshaller(),
                        MarshallerProvider.getPixManagerUnmarshaller(), PRPAMT201302UV02Patient.class);
            }
            else
            {
                trans.stl().info(CommandUtils.currentTime() + ": Using Only Patient Identifiers for Update");
                // Without PDQ details, the revise message carries only the filtered identifiers.
                RecordRevisedPatientCreator creator = new RecordRevisedPatientCreator();
                patientIdentifier.forEach(creator::addPatientId);
                patient = creator.getPatient();
            }
            trans.stl().info(CommandUtils.currentTime() + ": Updating the Patient in the PIX.");
            updatePatient(this.pixClient, patient, this.updateMode, trans);
            trans.stl().info(CommandUtils.currentTime() + ": Patient Succesfully Updated.");
        }
        catch (Exception e)
        {
            // SExceptions already carry their error info and are rethrown unchanged; anything else
            // becomes V3ProcessingFailed with the cause attached.
            if(e instanceof SException)
            {
                throw (SException) e;
            }
            throw new SException(SExceptionInfoHl7V3Server.V3ProcessingFailed, "Unable to update Patient", handler().buildCfgHierarchyInfo(),e);
        }
        return HandlerTerminationCondition.CONTINUE;
    }

    /**
     * Builds the revise message with the chosen update mode and sends it through a consumer
     * created for this transaction. A null response, or a response that ResponseParser rejects, is
     * treated as failure.
     */
    private static void updatePatient(PixV3ClientResource pixClient, PRPAMT201302UV02Patient patient, UpdateReasonCode updateMode, SusiSoapTransactionInstance trans) throws Exception
    {
        PixV3Consumer consumer = pixClient.createConsumer(trans);
        MCCIIN000002UV01 response = consumer.recordRevisedSend(consumer.recordRevisedParse(patient, null,null, updateMode));
        if(response == null)
        {
            throw new Exception("No Result Returned from Server!");
        }
        if(!ResponseParser.parseResponse(response, trans))
        {
            throw new Exception("An Error returned from Server");
        }
    }

    /**
     * Adds every identifier to one query, so the PDQ supplier matches on all ids together. The
     * result must hold exactly one candidate, which is returned as index 0.
     */
    private PRPAMT201310UV02Patient findPatient(PdqV3ClientResource pdqClient, List<II> identifiers, SusiSoapTransactionInstance trans) throws Exception
    {
        PdqV3Consumer consumer = pdqClient.createConsumer(trans);
        for(II id: identifiers)
        {
            consumer.addId(id);
        }
        PRPAIN201306UV02 response = consumer.findCandidatesQuerySend( consumer.findCandidatesQueryParse());
        if(response == null)
        {
            throw new Exception("No Result Returned from Server!");
        }
        if(!ResponseParser.parseResponse(response, trans))
        {
            throw new Exception("An Error returned from Server");
        }
        if(FindCandidatesResponseExtractor.countPatient(response) == 0)
        {
            throw new Exception("No Patient Found in the Server!");
        }
        if(FindCandidatesResponseExtractor.countPatient(response) > 1)
        {
            throw new Exception("More than One Patient Found in the Server!");
        }
        return FindCandidatesResponseExtractor.extractPatient(response, 0);
    }
}
