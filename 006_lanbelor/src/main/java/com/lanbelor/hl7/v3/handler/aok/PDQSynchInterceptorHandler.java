/*
 * Turns a caller's PDQ query into a lookup against a configured insuree service, then syncs the
 * result with an MPI and answers the caller in PDQ form. preExecute checks the action, caches the
 * SAML assertions and the caller's request element, and replaces the request body with a new query
 * built from the configured fields plus the AVNR identifier. execute puts the cached request back
 * and reads the response body as the lookup result. On one hit it queries the MPI PDQ by AVNR,
 * feeds a new patient through PIX if the MPI has none or checks the match fields if it has one,
 * and builds the PDQ response. preExecute must run first in the same transaction, because execute
 * reads both cached objects. Four static tables, keyed by the SUPPORTED_FIELDS names, supply the
 * per-field readers and writers that both methods use.
 */
package com.lanbelor.hl7.v3.handler.aok;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.exception.SException;
import com.lanbelor.generalpurpose.utils.id.Hl7PatIDCreator;
import com.lanbelor.hl7.v3.handler.HL7RqRspHandler;
import com.lanbelor.hl7.v3.handler.HL7V3HandlerUtil;
import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.datatype.creators.NameCreator;
import com.lanbelor.hl7v3.extractor.FindCandidatesExtractor;
import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.messages.HL7V3Action;
import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.messages.creators.FindCandidatesCreator;
import com.lanbelor.hl7v3.messages.creators.FindCandidatesResponseCreator;
import com.lanbelor.hl7v3.messages.creators.interfaces.PatientCreator;
import com.lanbelor.hl7v3.messages.patient.creators.FindCandidatesResponsePatientCreator;
import com.lanbelor.hl7v3.messages.patient.creators.RecordAddedPatientCreator;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.util.XPathConsts;
import com.lanbelor.hl7v3.ws.common.COCTMT150002UV01Organization;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.EnFamily;
import com.lanbelor.hl7v3.ws.common.EnGiven;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.ON;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02OtherIDs;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.interfaces.EntityNamePart;
import com.lanbelor.hl7v3.ws.interfaces.OtherIDs;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.hl7v3.ws.interfaces.Person;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.hl7.client.Hl7IIUtil;
import com.lanbelor.susi.hl7.client.PdqV3ClientResource;
import com.lanbelor.susi.hl7.client.PixV3ClientResource;
import com.lanbelor.susi.hl7.client.ResponseParser;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.w3c.dom.Element;

/**
 * The four configured field lists hold names from SUPPORTED_FIELDS, and they decide which fields
 * are required, forwarded, compared and returned. The static tables turn each name into an
 * extractor or setter, so no per-field code is needed in the request flow.
 */
public class PDQSynchInterceptorHandler
        extends
        HL7RqRspHandler
{
    /***********************************************************
     * 
     * Constants
     * 
     **********************************************************/
    
    public static final List<String> SUPPORTED_FIELDS = Arrays.asList("BirthTime", "Gender", "Given", "Family");
    
    /**
     * Reads one field from a Patient as a string; this table and the three below are filled only
     * in the static block, each with the same four keys as SUPPORTED_FIELDS.
     */
    private static Hashtable<String, Function<Patient, String>> PATIENT_FIELD_EXTRACTOR = new Hashtable<>();
    /**
     * Writes a string value into a patient creator; paired with PATIENT_FIELD_EXTRACTOR by key to
     * copy a field from one patient to another.
     */
    private static Hashtable<String, BiConsumer<PatientCreator<? extends Patient>, String>> PATIENT_FIELD_SETTER = new Hashtable<>();
    
    /**
     * Reads one query parameter from a caller's PDQ query message, returning null when it is
     * absent.
     */
    private static Hashtable<String, Function<PRPAIN201305UV02, String>> QUERY_FIELD_EXTRACTOR = new Hashtable<>();
    /**
     * Adds one parameter to the outgoing lookup query built in preExecute.
     */
    private static Hashtable<String, BiConsumer<FindCandidatesCreator, String>> QUERY_FIELD_SETTER = new Hashtable<>();
    
    /**
     * preExecute rejects any request whose SOAP action does not resolve to one of these actions.
     */
    private static final List<HL7V3Action> SUPPORTED_ACTIONS = Arrays.asList(HL7V3Action.PDQ_QUERY);
    
    /**
     * Keys into the transaction's cached objects: preExecute stores the assertions and the
     * original request element, and execute reads both back.
     */
    private static final String CACHED_KEY_ASSERTIONS = "ASSERTIONS";
    private static final String CACHED_KEY_REQUEST = "REQUEST";
    
    /*
     * static initialization
     */
    static
    {
        //fields extractors
        
        PATIENT_FIELD_EXTRACTOR.put("BirthTime", x -> PatientExtractor.extractHL7BirthTime(x));
        PATIENT_FIELD_EXTRACTOR.put("Gender", x -> PatientExtractor.extractAdministrativeGenderCode(x));
        // Takes the first given part of the first patient name; a missing name or an empty given
        // list throws, the exception is swallowed, and null is returned, which callers treat as an
        // absent field.
        PATIENT_FIELD_EXTRACTOR.put("Given", x -> 
        {
            String ret = null;
            try
            {
                ret = ((EntityNamePart) PatientExtractor.extractPatientName(x, 0).getGiven().get(0)).getValue();
            }
            catch(Exception e){}
            
            return ret;
        });
        // Same approach as Given, using the first family part of the first name.
        PATIENT_FIELD_EXTRACTOR.put("Family", x -> 
        {
            String ret = null;
            try
            {
                ret =  ((EntityNamePart) PatientExtractor.extractPatientName(x, 0).getFamily().get(0)).getValue();
            } 
            catch(Exception e){}
            
            return ret;
        });
        
        //fields setters
        
        PATIENT_FIELD_SETTER.put("BirthTime", (x, y) -> x.setPersonBirthTime(y));
        PATIENT_FIELD_SETTER.put("Gender", (x, y) ->
                x.setPersonAdministrativeGender(y));
        PATIENT_FIELD_SETTER.put("Given", (x, y) -> 
        {
            // Appends to the first existing name so that given and family parts end up in one
            // name; otherwise starts a new name. With returnedFields "Given,Family", Given creates
            // the name through addPersonName and Family then finds it and appends an EnFamily.
            EN name = PatientExtractor.extractRawPatientName(x.getPatient(), 0);
            if(name != null)
            {
                EnGiven enGiven = new EnGiven();
                enGiven.setValue(y);
                name.getContent().add(ObjectFactories.pixmanagerObjectFactory.createENGiven(enGiven));
            }
            else
            {
                x.addPersonName(null, y, null, null);
            }
        });
        PATIENT_FIELD_SETTER.put("Family", (x, y) -> 
        {
            // Mirror of the Given setter: the family part joins the first name if one exists,
            // otherwise a new name is created.
            EN name = PatientExtractor.extractRawPatientName(x.getPatient(), 0);
            if(name != null)
            {
                EnFamily enFamily = new EnFamily();
                enFamily.setValue(y);
                name.getContent().add(ObjectFactories.pixmanagerObjectFactory.createENFamily(enFamily));
            }
            else
            {
                x.addPersonName(y, null, null, null);
            }
        });
        
        //query fields extractors
        
        QUERY_FIELD_EXTRACTOR.put("BirthTime", x -> FindCandidatesExtractor.extractBirthTime(x));
        QUERY_FIELD_EXTRACTOR.put("Gender", x -> FindCandidatesExtractor.extractAdministrativeGender(x));
        // Reads the first given part of the query's name parameter; as with the patient
        // extractors, any exception yields null.
        QUERY_FIELD_EXTRACTOR.put("Given", x -> 
        {
            String ret = null;
            try
            {
                ret = ((EntityNamePart) FindCandidatesExtractor.extractName(x).getGiven().get(0)).getValue();
            }
            catch(Exception e){}
            
            return ret;
        });
        QUERY_FIELD_EXTRACTOR.put("Family", x -> 
        {
            String ret = null;
            try
            {
                ret =  ((EntityNamePart) FindCandidatesExtractor.extractName(x).getFamily().get(0)).getValue();
            } 
            catch(Exception e){}
            
            return ret;
        });
        
        //query fields setters
        QUERY_FIELD_SETTER.put("BirthTime", (x, y) -> x.addLivingSubjectBirthTime(y));
        QUERY_FIELD_SETTER.put("Gender", (x, y) ->
                x.addLivingSubjectAdministrativeGender(y));
        QUERY_FIELD_SETTER.put("Given", (x, y) -> x.addLivingSubjectNameGiven(y, true));
        QUERY_FIELD_SETTER.put("Family", (x, y) -> x.addLivingSubjectNameFamily(y, true));
    }
    
    /***********************************************************
     * 
     * Attributes
     * 
     **********************************************************/
    
    /**
     * The requiredFields fields to validate in the query.
     */
    private List<String> requiredFields = null;
    
    /**
     * The query fields sent to the AOK Insuree Service.
     */
    private List<String> queryFields = null;
    
    /**
     * The matching fields to match with the query.
     */
    private List<String> matchingFields = null;
    
    /**
     * The returned fields from the MPI.
     */
    private List<String> returnedFields = null;
    
    /**
     * The AOK configuration items
     */
    private Domain masterPatientDomain;
    /**
     * Its domain() string is matched against II roots to pick the AVNR identifier from the query's
     * living-subject ids and from the lookup response's patient ids.
     */
    private Domain avnrDomain;
    /**
     * Provides the sender and receiver device and organization ids written into the lookup query.
     */
    private PdqV3ClientResource aokLookUpServiceClient;
    /**
     * Used in execute to look up the insuree in the MPI by AVNR, with the cached assertions.
     */
    private PdqV3ClientResource mpiPdqClient;
    /**
     * Used in execute to feed a newly created patient into the MPI when the PDQ lookup finds none.
     */
    private PixV3ClientResource mpiPixClient;
    
    /***********************************************************
     * 
     * Override Methods
     * 
     **********************************************************/
    
    @Override
    public void classLoaded()
            throws CodeSystemException
    {
        // Reads all configuration once at load time. Each field list is a comma-split CI value
        // with no trimming, so "Given, Family" yields " Family", which fails validation. An empty
        // value splits to one empty string, which fails as "not supported" rather than "empty".
        super.classLoaded();
        
        //the aok configuration items
        masterPatientDomain = handler().filter().domain("masterPatientDomain");
        avnrDomain = handler().filter().domain("avnrDomain");
        
        //the fields to request
        requiredFields = Arrays.asList(handler().getCINotNull("requiredFields").getValue().split(","));
        // Because every configured name is checked against SUPPORTED_FIELDS, the table get() calls
        // in preExecute and execute always find an entry.
        validateEntryFields(requiredFields, "requiredFields");
        
        queryFields = Arrays.asList(handler().getCINotNull("queryFields").getValue().split(","));
        validateEntryFields(queryFields, "queryFields");
        
        //the fields to match
        matchingFields = Arrays.asList(handler().getCINotNull("matchingFields").getValue().split(","));
        validateEntryFields(matchingFields, "matchingFields");
        
        //the fields to include in the response
        returnedFields = Arrays.asList(handler().getCINotNull("returnedFields").getValue().split(","));
        validateEntryFields(returnedFields, "returnedFields");
        
        // The resources are cast to their client types here, so a resource of another type fails
        // at load rather than during a request.
        this.aokLookUpServiceClient = (PdqV3ClientResource) 
                handler().filter().resource("aokLookUpServiceClient");
        this.mpiPdqClient =(PdqV3ClientResource) 
                handler().filter().resource("mpiPdqClient");
        this.mpiPixClient =(PixV3ClientResource) 
                handler().filter().resource("mpiPixClient");
    }

    /**
     * Validates and caches the caller's query, then swaps the request body for a lookup query;
     * every non-SException failure is wrapped as AOKRequestFailed by the catch at the end.
     */
    @Override
    public void preExecute(SusiSoapTransactionInstance trans)
            throws SException
    {
        super.preExecute(trans);
        
        try
        {
            //Validate the Action
            HL7V3Action action = HL7V3Action.forName(trans.data().soapAction().rqAction());
            
            // Thrown as a plain Exception, so the catch below reports it as AOKRequestFailed, not
            // as an invalid request.
            if(!SUPPORTED_ACTIONS.contains(action))
            {
                throw new Exception(trans.data().soapAction().rqAction() + "is not supported!");
            }
            
            //extract assertions for later use in the MPI calls
            trans.stl().info(CommandUtils.currentTime() +
                    ": PDQSynchInterceptorHandler.preExecute: extracting assertions.");
            // The assertions are needed later: execute creates both MPI consumers with them.
            Element[] assertions = HL7V3HandlerUtil.extractSAMLAssertions(trans.data().soapRqMessage());
            
            if (assertions == null||
                    assertions.length == 0)
            {
                throw new SException(SExceptionInfoAOKService.AOKInvalidRequest,
                        "No Saml Assertion Found!",
                        handler().buildCfgHierarchyInfo());
            }
            trans.data().cachedObjects().put(CACHED_KEY_ASSERTIONS, assertions);
            
            //Extract the query parameters
            trans.stl().info(CommandUtils.currentTime() +
                    ": PDQSynchInterceptorHandler.preExecute: validating the query parameters.");
            // The caller's query is kept for execute: the request body is replaced below.
            trans.data().cachedObjects().put(CACHED_KEY_REQUEST, trans.data().soapRqBodyRootElem());
            // The cast requires the body to be a PRPA_IN201305UV02 message; any other type throws
            // ClassCastException, which becomes AOKRequestFailed.
            PRPAIN201305UV02 body = (PRPAIN201305UV02) MessageUnmarshaller
                    .unmarshall(trans.data().soapRqBodyRootElem());
            
            // Picks an II from the living-subject id values whose root equals the AVNR domain.
            // With roots A and the AVNR root, the latter is chosen. If several match, any one may
            // be taken, and if none matches the plain Exception ends the request.
            II avnr = FindCandidatesExtractor.extractQueryByParameter(body)
                    .getParameterList().getLivingSubjectId().stream()
                    .flatMap(x -> x.getValue().stream())
                    .filter(x -> avnrDomain.domain().equals(x.getRoot()))
                    .findAny().orElseThrow(() -> new Exception("No AVNR "  +
                            " Parameter Found!"));
            
            //validate the query if it contains all the required fields.
            for (String f : requiredFields)
            {
                // A null from the extractor means the field is missing; the SException thrown here
                // passes through the catch unchanged because of its instanceof check.
                if(QUERY_FIELD_EXTRACTOR.get(f).apply(body) == null)
                {
                    throw new SException(SExceptionInfoAOKService.AOKInvalidRequest,
                            "No "  + f+ " Parameter Found!",
                            XPathConsts.PDQ_QUERY_PARAM_LIST.xPath());
                }
            }
            
            // set the query fields to be returned from AOK Insuree Service
            trans.stl().info(CommandUtils.currentTime() +
                    ": PDQSynchInterceptorHandler.preExecute: creating AOK Insuree LookUp Request.");
            // Each queryFields entry is copied from the caller's query into this new message, then
            // the AVNR id is added. Values are passed on as extracted, including null for a query
            // field the caller left out and that requiredFields does not demand.
            FindCandidatesCreator creator = new FindCandidatesCreator();
            
            //add the message sender information
            Hl7IIUtil hl7iiUtil = new Hl7IIUtil();
            // Sender and receiver identities come from the lookup client's configuration, not from
            // the caller's message.
            creator.setSender(hl7iiUtil.toII(aokLookUpServiceClient.sendingDevice()),
                    hl7iiUtil.toII(aokLookUpServiceClient.senderOrganization()));
            
            //add the receiver information
            creator.addReceiver(hl7iiUtil.toII(aokLookUpServiceClient.receiverDevice()),
                    hl7iiUtil.toII(aokLookUpServiceClient.receiverOrganization()));
            
            //set the query fields for the AOK Insuree Service
            queryFields.forEach(x ->
            QUERY_FIELD_SETTER.get(x).accept(creator, QUERY_FIELD_EXTRACTOR.get(x).apply(body)));
            
            //add the query parameters
            creator.addLivingSubjectId(avnr);
            
            // The marshalled lookup query replaces the request body next; from then on the
            // caller's query is reachable only through CACHED_KEY_REQUEST.
            trans.stl().info(CommandUtils.currentTime() +
                    ": PDQSynchInterceptorHandler.preExecute: AOK Insuree LookUp Request created.");
            
            //replace the request with the new query
            trans.data().soapRqBodyRootElem(MessageMarshaller.toDocument(creator.getMessage())
                    .getDocumentElement());
            
        }
        catch (Exception e)
        {
            // SExceptions keep their own info and xpath; any other exception is wrapped with its
            // message and cause.
            if(e instanceof SException)
                throw (SException)e;
            
            throw new SException(SExceptionInfoAOKService.AOKRequestFailed,
                    e.getMessage(),
                    handler().buildCfgHierarchyInfo(),
                    e);
        }
    }
    
    /**
     * Turns the lookup response into a PDQ response for the caller: zero hits give an empty
     * result, one hit is synced with the MPI, and more than one is rejected. It returns CONTINUE
     * unless the MPI reports an error.
     */
    @Override
    public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans)
            throws SException
    {
        // The parent execute runs first, before the cached request is put back, so the response
        // body read below is the answer to the lookup query.
        super.execute(trans);
        
        //the caller's query takes the place of the lookup query again
        trans.data().soapRqBodyRootElem((Element) trans.data().cachedObjects().get(CACHED_KEY_REQUEST));
        
        try
        {
            //the request query
            PRPAIN201305UV02 rq = (PRPAIN201305UV02) MessageUnmarshaller
                    .unmarshall(trans.data().soapRqBodyRootElem());
            
            //AOK Insuree Service response
            PRPAIN201306UV02 body = (PRPAIN201306UV02) MessageUnmarshaller
                    .unmarshall(trans.data().soapRspBodyRootElem());
            
            //count returned patients from AOK Inuree Service
            int count = FindCandidatesResponseExtractor.countPatient(body);
            
            // Several insuree records cannot be resolved to one AVNR, so the request is refused as
            // invalid.
            if(count > 1)
                throw new SException(SExceptionInfoAOKService.AOKInvalidRequest,
                "AOK Insuree Service Returned More than One Insuree Record!",
                XPathConsts.PDQ_QUERY_PARAM_LIST.xPath());
            
            //generated patient response
            PRPAMT201310UV02Patient returnedPatient = null;
            
            // No MPI call is made in this case; returnedPatient stays null and the response is
            // built as a not-found answer.
            if(count == 0)//No record found in AOK Insuree Service
            {
                //PDQ server will return an empty result
                trans.stl().info(CommandUtils.currentTime() +
                        ": PDQSynchInterceptorHandler.execute: NO Patient Returned From AOK Insuree LookUp Request.");
            }
            else
            {
                //extract returned patient and AVNR
                PRPAMT201310UV02Patient insureePatient =
                        FindCandidatesResponseExtractor.extractPatient(body, 0);
                
                // Unlike preExecute, a missing AVNR is not an error here; the id is null if no id
                // root matches the AVNR domain.
                II avnr = insureePatient.getId().stream()
                        .filter(x -> avnrDomain.domain().equals(x.getRoot()))
                        .findAny().orElse(null);
                
                //call the MPI
                trans.stl().info(CommandUtils.currentTime() +
                        ": PDQSynchInterceptorHandler.execute: Calling the MPI PDS.");
                // The consumer carries the caller's cached SAML assertions into the MPI call.
                PdqV3Consumer mpiPdqConsumer = mpiPdqClient.createConsumer(trans.stl(),
                        (Element[])trans.data().cachedObjects().get(CACHED_KEY_ASSERTIONS));
                
                // The MPI is queried by the AVNR identifier alone; the caller's demographic
                // parameters are only compared afterwards.
                mpiPdqConsumer.addId(avnr);
                
                PRPAIN201306UV02 mpiPdqResponse = mpiPdqConsumer
                        .findCandidatesQuerySend(mpiPdqConsumer.findCandidatesQueryParse());
                
                trans.stl().info(CommandUtils.currentTime() +
                        ": PDQSynchInterceptorHandler.execute: MPI PDS Called.");
                
                //handle any errors
                if(!ResponseParser.parseResponse(mpiPdqResponse, trans))
                {
                    // A failed MPI answer ends the transaction with the error-finalize condition
                    // instead of throwing.
                    trans.stl().info(CommandUtils.currentTime() +
                            ": PDQSynchInterceptorHandler.execute: Error returned From MPI PDS.");
                    return HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE;
                }
                
                // count now holds the MPI result count, no longer the lookup count.
                count = FindCandidatesResponseExtractor.countPatient(mpiPdqResponse);
                
                trans.stl().info(CommandUtils.currentTime() +
                        ": PDQSynchInterceptorHandler.execute: " + count +
                        " Records Returned from MPI PDS.");
                
                // Thrown as a plain Exception, so it surfaces as AOKRequestFailed, unlike the
                // lookup's multiple-record case.
                if(count > 1)
                    throw new Exception("MPI Returned More than One Insuree Record!");
                
                //the AOK organization id
                II aokId =  IdentifierCreator.createIdentifier(masterPatientDomain.domain(), null);
                
                // Set by exactly one of the two branches below; it is the source of every field
                // and id in the response.
                Patient mpiPatient = null;
                
                // New MPI patient: its demographics come from the lookup record, limited to
                // requiredFields.
                if(count == 0)//No candidate is found in the MPI
                {
                    trans.stl().info(CommandUtils.currentTime() +
                            ": PDQSynchInterceptorHandler.execute: No Patient Found In MPI PDS. Feeding a new Patient.");
                    
                    //create a new patient
                    trans.stl().info(CommandUtils.currentTime() +
                            ": PDQSynchInterceptorHandler.execute: Creating a new Patient.");
                    
                    // A fresh MPI patient id is generated in masterPatientDomain, and the AVNR is
                    // attached as an other id with the provider organization aokId.
                    RecordAddedPatientCreator patientCreator = new RecordAddedPatientCreator();
                    
                    requiredFields.forEach(x -> PATIENT_FIELD_SETTER.get(x).accept(patientCreator,
                            PATIENT_FIELD_EXTRACTOR.get(x).apply(insureePatient)));
                    
                    //create a Patient ID.
                    patientCreator.addPatientId(
                            Hl7PatIDCreator.instance().createNewPatID("HEXTIME,MPI.,2,15"),
                            masterPatientDomain.domain(),
                            null);
                    
                    // the AVNR
                    patientCreator.addPersonOtherIDs(avnr, 
                            IdentifierCreator.createIdentifier(avnr.getRoot(), null),
                            NameCreator.createName("AOK", null, ON.class),
                            null);
                    
                    //add the provider
                    patientCreator.addProviderOrganization(aokId, "AOK", null);
                    
                    //feed the new patient in the PIX
                    PixV3Consumer mpiPixConsumer = mpiPixClient.createConsumer(trans.stl(),
                            (Element[])trans.data().cachedObjects().get(CACHED_KEY_ASSERTIONS));
                    
                    // If no required field produced a name, for example with requiredFields
                    // "BirthTime,Gender", a name with nullFlavor MSK is added so the fed patient
                    // always carries a name.
                    if(PatientExtractor.extractRawPatientName(patientCreator.getPatient(), 0) == null)
                    {
                        //mask the null value
                        
                        PN maskedName = new PN();
                        
                        maskedName.getNullFlavor().add("MSK");
                        
                        patientCreator.addPersonName(maskedName);
                    }
                    // Taken before sending so that the response below is built from the same
                    // patient fed to the PIX manager.
                    mpiPatient = patientCreator.getPatient();
                    
                    
                    trans.stl().info(CommandUtils.currentTime() +
                            ": PDQSynchInterceptorHandler.execute: Patient Created; Sending Patient to the MPI.");
                    
                    // Record-added feed, sent on behalf of aokId; failure is checked just below.
                    MCCIIN000002UV01 mpiPIXAck = mpiPixConsumer.recordAddedSend(
                            mpiPixConsumer.recordAddedParse((PRPAMT201301UV02Patient)mpiPatient, aokId, null, null));
                    
                    //handle any errors
                    if(!ResponseParser.parseResponse(mpiPIXAck, trans))
                    {
                        trans.stl().info(CommandUtils.currentTime() +
                                ": PDQSynchInterceptorHandler.execute: The MPI Response contains an error.");
                        return HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE;
                    }
                }
                else //a candidate is found in the MPI
                {
                    trans.stl().info(CommandUtils.currentTime() +
                            ": PDQSynchInterceptorHandler.execute: A Patient Found In MPI PDS. Validating it against the Query Parameters.");
                    
                    // Existing MPI patient: each matchingFields entry must agree with the caller's
                    // original query before anything is returned.
                    mpiPatient = FindCandidatesResponseExtractor.extractPatient(mpiPdqResponse, 0);
                    
                    //check that the patient and the query parameters match. If not, throw exception
                    for (String f : matchingFields)
                    {
                        //throw an exception if the value doesn't match or is absent from the query
                        String queryValue = QUERY_FIELD_EXTRACTOR.get(f).apply(rq);
                        // Comparison ignores case, so "Meyer" matches "MEYER" but not "Meier". A
                        // field that is null in the query fails, and so does one that is null on
                        // the MPI patient, because equalsIgnoreCase(null) is false.
                        if(queryValue == null ||
                                !queryValue.equalsIgnoreCase(PATIENT_FIELD_EXTRACTOR.get(f).apply(mpiPatient)))
                        {
                            throw new SException(SExceptionInfoAOKService.AOKInvalidRequest,
                                    "MPI Patient and Query Parameter Don't match on " + f,
                                    handler().buildCfgHierarchyInfo());
                        }
                    }
                    
                    trans.stl().info(CommandUtils.currentTime() +
                            ": PDQSynchInterceptorHandler.execute: The Patient matches the Query Parameters");
                }
                
                //create the returned patient
                
                trans.stl().info(CommandUtils.currentTime() +
                        ": PDQSynchInterceptorHandler.execute: Creating the PDQ Response");
                
                // The response patient is rebuilt from mpiPatient: all its ids, then the
                // returnedFields. For a newly fed patient, a returned field outside requiredFields
                // was never set, so its extractor gives null.
                FindCandidatesResponsePatientCreator patientCreator = new FindCandidatesResponsePatientCreator();
                
                //add ids
                mpiPatient.getId().forEach(x -> patientCreator.addPatientId(x));
                
                for (String s : returnedFields)
                {
                    PATIENT_FIELD_SETTER.get(s).accept(patientCreator,
                            PATIENT_FIELD_EXTRACTOR.get(s).apply(mpiPatient));
                }
                
                // Same masking as for the fed patient, so the returned candidate always has a
                // name.
                if(PatientExtractor.extractRawPatientName(patientCreator.getPatient(), 0) == null)
                {
                    //mask the null value
                    
                    PN maskedName = new PN();
                    
                    maskedName.getNullFlavor().add("MSK");
                    
                    patientCreator.addPersonName(maskedName);
                }
                
                //add the match confidence
                patientCreator.addMatchConfidence(100);
                
                //add aok as the provider organization
                patientCreator.addProviderOrganization(aokId, "AOK", null);
                
                // Other ids are added after getPatient, directly on the returned patient object.
                returnedPatient = patientCreator.getPatient();
                
                //add the other ids
                if (mpiPatient.getPatientPerson() != null &&
                        mpiPatient.getPatientPerson().getValue() != null)
                {
                    // Each other-ids entry is recreated in the response type with classCode PAT,
                    // the same ids and, when present, the scoping organization.
                    if(((Person)mpiPatient.getPatientPerson().getValue()).getAsOtherIDs() != null &&
                            ((Person)mpiPatient.getPatientPerson().getValue()).getAsOtherIDs().size() > 0)
                    {
                        for (OtherIDs o : ((Person)mpiPatient.getPatientPerson().getValue()).getAsOtherIDs())
                        {
                            
                            PRPAMT201310UV02OtherIDs asOtherIDs = new PRPAMT201310UV02OtherIDs();
                            
                            asOtherIDs.getClassCode().add("PAT");
                            asOtherIDs.getId().addAll(o.getId());
                            
                            if(o.getScopingOrganization() != null)
                                asOtherIDs.setScopingOrganization(
                                        (COCTMT150002UV01Organization)o.getScopingOrganization());
                            
                            returnedPatient.getPatientPerson().getValue()
                            .getAsOtherIDs()
                            .add(asOtherIDs);
                        }
                    }
                }
            }
            
            //create the PDQ Response
            FindCandidatesResponseCreator creator = new FindCandidatesResponseCreator();
            
            // returnedPatient is null only when the lookup found nobody. Sender and receiver below
            // are swapped from the caller's query so the response goes back to the requester.
            if(returnedPatient != null)
                creator.addPatient(returnedPatient);
            
            //initiator
            creator.setSender(FindCandidatesExtractor.extractReceiverID(rq),
                    FindCandidatesExtractor.extractReceiverOrganizationID(rq));
            
            //receiver
            creator.addReceiver(FindCandidatesExtractor.extractSenderID(rq),
                    FindCandidatesExtractor.extractSenderOrganizationID(rq));
            
            //the query parameters
            PRPAMT201306UV02QueryByParameter queryByParameter = FindCandidatesExtractor.extractQueryByParameter(rq);
            
            //acknowledgment
            creator.addINFOAcknowledgement(rq.getId());
            
            //query ack
            creator.setqueryByParameter(queryByParameter);
            // One patient gives code OK with counts 1, 1 and 0; no patient gives NF with all
            // counts 0.
            creator.setQueryAck(CodeCreator.createCode(returnedPatient != null ? "OK" : "NF", CS.class),
                    queryByParameter.getQueryId(),
                    returnedPatient != null ? 1 : 0,
                    returnedPatient != null ? 1 : 0,
                    0);
            
            //build the response
            PRPAIN201306UV02 rsp = creator.getMessage();
            
            trans.stl().info(CommandUtils.currentTime() +
                    ": PDQSynchInterceptorHandler.execute: PDQ Response Created");
            
            // The marshalled PDQ response becomes the transaction's SOAP response.
            trans.data().createSetSoapRsp(MessageMarshaller.toDocument(rsp).getDocumentElement(), 
                    trans.stl());
            
        }
        catch (Exception e)
        {
            // Same wrapping as in preExecute: SExceptions pass through, anything else becomes
            // AOKRequestFailed with its cause.
            if(e instanceof SException)
                throw (SException)e;
            
            throw new SException(SExceptionInfoAOKService.AOKRequestFailed,
                    e.getMessage(),
                    handler().buildCfgHierarchyInfo(),
                    e);
            
        }
        
        // Reached after the response has been set, both for the empty result and for a returned
        // patient.
        return HandlerTerminationCondition.CONTINUE;
    }
    
    /***********************************************************
     * 
     * Helper Methods
     * 
     **********************************************************/
    
    private static void validateEntryFields(List<String> list, String key)
            throws CodeSystemException
    {
        // Throws for a null or empty list, and for any entry not exactly equal, case and spacing
        // included, to a SUPPORTED_FIELDS name.
        if(list == null ||
                list.size() == 0)
            throw new CodeSystemException(key + " is empty!");
        
        for (String s : list)
        {
            if(!SUPPORTED_FIELDS.contains(s))
                throw new CodeSystemException("field " + s + " of key " + key +
                        " is not supported!");
        }
    }
}
