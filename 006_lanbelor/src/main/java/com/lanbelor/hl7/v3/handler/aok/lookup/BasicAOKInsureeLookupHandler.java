/*
 * Handles PDQ v3 find-candidates SOAP requests by looking up one insuree by KVNR and answering
 * with at most one patient. classLoaded reads the shared configuration (KVNR domain, matching,
 * validation and returned fields) and then calls the subclass's loadHandler. For each request,
 * execute unmarshals the message, builds a query record, checks the required fields, asks the
 * subclass's findRecord for the KVNR, compares the found record on the matching fields and builds
 * the response. Three static tables keyed by the attribute names Family, Given, KVNR and BirthTime
 * connect configured field names to record getters and setters.
 */
package com.lanbelor.hl7.v3.handler.aok.lookup;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.hl7.v3.handler.aok.SExceptionInfoAOKService;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.extractor.FindCandidatesExtractor;
import com.lanbelor.hl7v3.messages.HL7V3Action;
import com.lanbelor.hl7v3.messages.creators.FindCandidatesResponseCreator;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.util.XPathConsts;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.handler.SOAPExecutionHandler;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.SLog;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.xml.bind.JAXBException;

/**
 * This abstract class contains all needed functionality about PDQ v3
 * and some methods to be implemented by the concrete classes in order
 * to handle the insuree information lookup service.
 */
public abstract class BasicAOKInsureeLookupHandler
        extends SOAPExecutionHandler<SusiSoapTransactionInstance>
{
    // Creating the marshaller once when the class is loaded.
    static
    {
        try
        {
            // Runs once at class initialization; a JAXBException is rethrown as a
            // RuntimeException, so the class fails to initialize.
            MarshallerProvider.getPixManagerMarshaller();
        } catch (JAXBException e)
        {
            throw new RuntimeException("Unable to create Marshaller",e);
        }
    }

    // Suppliers of the normalized attribute values used for matching
    protected static final Hashtable<String,Function<InsureeRecord,String>> ATTRIBUTES_MATCHING_SUPPLIER = new Hashtable<>();
    // Consumer for returned attributes
    protected static final Hashtable<String,BiConsumer<InsureeRecord,String>> ATTRIBUTES_CONSUMER = new Hashtable<>();

    // Supplier for returned attributes
    protected static final Hashtable<String,Function<InsureeRecord,String>> ATTRIBUTES_SUPPLIER = new Hashtable<>();

    // Initializing the Matching Suppliers and Consumer.
    static
    {
        // Matching values lowercase names and the KVNR so that the comparison ignores case; a null
        // value stays null.
        ATTRIBUTES_MATCHING_SUPPLIER.put("Family", x -> x.getFamilyName() != null ? x.getFamilyName().toLowerCase() : null);
        ATTRIBUTES_MATCHING_SUPPLIER.put("Given",  x -> x.getGivenName() != null ? x.getGivenName().toLowerCase() : null);
        ATTRIBUTES_MATCHING_SUPPLIER.put("KVNR",x -> x.getKvnr() != null ? x.getKvnr().toLowerCase() : null);
        // BirthTime compares only its first 8 characters, e.g. 19800201120000 becomes 19800201, so
        // a query with a full timestamp matches a date-only record. Values of 7 characters or
        // fewer pass unchanged.
        ATTRIBUTES_MATCHING_SUPPLIER.put("BirthTime", x -> (  x.getBirthTime() != null && x.getBirthTime().length() > 7) ? x.getBirthTime().substring(0,8) : x.getBirthTime());

        // Raw getters, used to check required query fields and to read the fields that are
        // returned.
        ATTRIBUTES_SUPPLIER.put("Family", InsureeRecord::getFamilyName);
        ATTRIBUTES_SUPPLIER.put("Given", InsureeRecord::getGivenName);
        ATTRIBUTES_SUPPLIER.put("KVNR", InsureeRecord::getKvnr);
        ATTRIBUTES_SUPPLIER.put("BirthTime", InsureeRecord::getBirthTime);

        // Setters paired with ATTRIBUTES_SUPPLIER by name, so that a chosen field can be copied
        // from one record to another.
        ATTRIBUTES_CONSUMER.put("Family",   InsureeRecord::setFamilyName);
        ATTRIBUTES_CONSUMER.put("Given",    InsureeRecord::setGivenName);
        ATTRIBUTES_CONSUMER.put("KVNR",     InsureeRecord::setKvnr);
        ATTRIBUTES_CONSUMER.put("BirthTime",InsureeRecord::setBirthTime);
    }

    /**
     * Fields to validate on the received request.
     */
    private List<String> validationFields = null;

    /**
     * Fields to return in case of a match
     */
    private List<String> returnedFields = null;


    /**
     * Contains a list of comparison functions on the matching fields used
     * to compare the found record with the received records.
     */
    private List<Function<InsureeRecord, String>> comparisonFunctions = new ArrayList<>();

    /**
     * The patient id domain (KVNR)
     */
    private Domain kvnrDomain = null;

    @Override
    public void classLoaded() throws CodeSystemException
    {
        // The inherited initialization runs first; loadHandler is called last, so subclasses start
        // with the shared fields already set.
        super.classLoaded();
        // This one log receives all start-up messages, from this method and from loadHandler; the
        // finally block commits it whether loading succeeds or throws.
        STL stl = new SLog(STLType.Backend,STLDevice.SGW,STLActor.PdqV3,new STLActorInstance("AOKLookUpService"),STLAction.Action_StartService);
        try
        {
            stl.info(CommandUtils.currentTime()+
                    ": AOKInsureeLookupHandler.classLoaded: Loading Handler Configuration");

            // The domain from this resource is passed to RecordUtils both when reading the query
            // record and when building the response patient.
            this.kvnrDomain = (Domain) handler().filter().resource("kvnrDomain");

            // Functions are added in the configured order. A name missing from
            // ATTRIBUTES_MATCHING_SUPPLIER adds a null entry, because Hashtable.get returns null
            // for an unknown key.
            java.util.Arrays.stream(handler().getCINotNull("matchingFields").getValue().split(",")).
                forEach(x -> comparisonFunctions.add(ATTRIBUTES_MATCHING_SUPPLIER.get(x)));


            // split keeps the names verbatim, so a space after a comma becomes part of a name, and
            // that name then finds no entry in the attribute tables.
            this.validationFields = Arrays.asList(handler().getCINotNull("validationFields").getValue().split(","));
            this.returnedFields = Arrays.asList(handler().getCINotNull("returnedFields").getValue().split(","));

            this.loadHandler(stl);
        } finally
        {
            stl.commitCatched();
        }

    }

    /**
     * The method called by the classLoaded method after completing
     * the generic initialization of the handler.
     *
     * @param stl The STL used for logging.
     * @throws CodeSystemException If an exception is thrown during the process.
     */
    protected abstract void loadHandler(STL stl) throws CodeSystemException;

    @Override
    public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException
    {
        try {
            // Only the PDQ query action is accepted; any other action fails before the body is
            // read.
            HL7V3Action action = HL7V3Action.forName(trans.data().soapAction().rqAction());

            if (HL7V3Action.PDQ_QUERY != action)
            {
                // A plain Exception, so the catch below reports it as AOKRequestFailed.
                throw new Exception(trans.data().soapAction().rqAction()+"is not supported!");
            }

            PRPAIN201305UV02 body = (PRPAIN201305UV02) MessageUnmarshaller.unmarshall(trans.data().soapRqBodyRootElem());

            PRPAMT201306UV02QueryByParameter queryByParameter =
                    FindCandidatesExtractor.extractQueryByParameter(body);

            // A missing query or parameter list is reported as a semantic validation failure that
            // points at the parameter list XPath.
            if(queryByParameter == null || queryByParameter.getParameterList() == null)
            {
                throw new SException(SExceptionInfoHl7V3Server.SemanticValidationFailed,"No Query Parameters Found!",
                        XPathConsts.PDQ_QUERY_PARAM_LIST.xPath());
            }

            trans.stl().info(CommandUtils.currentTime()+": Creating a Record Out of the Received Query.");
            InsureeRecord queryRecord =
                    RecordUtils.createRecord(queryByParameter.getParameterList(),this.kvnrDomain.domain());
            trans.stl().info(CommandUtils.currentTime()+": Created Record: "+ queryRecord);

            // The KVNR is required whatever validationFields contains, because it is the lookup
            // key.
            if(queryRecord.getKvnr() == null)
            {
                throw new SException(SExceptionInfoAOKService.AOKMissingParameter,"No KVNR Parameter Found!",
                        XPathConsts.PDQ_QUERY_PARAM_LIST.xPath());
            }
            // Validate it contains all validation fields
            for(String f: this.validationFields)
            {
                // A configured name that is not in ATTRIBUTES_SUPPLIER makes get return null and
                // apply throw NullPointerException, which the catch turns into AOKRequestFailed.
                if( ATTRIBUTES_SUPPLIER.get(f).apply(queryRecord) == null )
                {
                    throw new SException(SExceptionInfoAOKService.AOKMissingParameter,"No "+f+" Parameter Found!",
                            XPathConsts.PDQ_QUERY_PARAM_LIST.xPath());
                }
            }

            trans.stl().info(CommandUtils.currentTime()+": Querying the Insuree DataBank");
            // Only the KVNR reaches the subclass; the other query values are checked against the
            // result afterwards.
            InsureeRecord record = this.findRecord(trans,queryRecord.getKvnr());
            trans.stl().info(CommandUtils.currentTime()+": Insuree DataBank Query finished Successfully");

            trans.stl().info(CommandUtils.currentTime()+": Creating PDQ Response");
            FindCandidatesResponseCreator creator = new FindCandidatesResponseCreator();
            // Sender and receiver are swapped so that the response goes back to the requester.
            creator.setSender(FindCandidatesExtractor.extractReceiverID(body),
                    FindCandidatesExtractor.extractReceiverOrganizationID(body));
            creator.addReceiver(FindCandidatesExtractor.extractSenderID(body),
                    FindCandidatesExtractor.extractSenderOrganizationID(body));
            boolean found = false;

            // With no record, no patient is added and the acknowledgement below reports NF.
            if(record != null)
            {
                trans.stl().info(CommandUtils.currentTime()+": Found 1 Record, Validating ...");
                // A KVNR that exists but whose other matching fields differ is rejected with
                // AOKInvalidRequest instead of being answered with NF, and none of the stored
                // record is sent.
                if (!RecordUtils.equals(record, queryRecord, comparisonFunctions))
                {
                    trans.stl().info(CommandUtils.currentTime()+": The found Record does NOT match the Query!");
                    throw new SException(SExceptionInfoAOKService.AOKInvalidRequest, null,
                            XPathConsts.PDQ_QUERY_PARAM_LIST.xPath());
                } else
                {
                    trans.stl().info(CommandUtils.currentTime()+": Adding Patient to the PDQ Response.");
                    found = true;
                    // This will filter the returned fields.
                    InsureeRecord returnedRecord = new InsureeRecord();
                    // Copies only the configured returned fields into a fresh record; for example,
                    // returnedFields KVNR,Family leaves Given and BirthTime unset in the response.
                    returnedFields.forEach( x -> ATTRIBUTES_CONSUMER.get(x).accept(returnedRecord,ATTRIBUTES_SUPPLIER.get(x).apply(record)));
                    creator.addPatient(RecordUtils.createPatient(returnedRecord, this.kvnrDomain.domain()));
                }
            }

            creator.addINFOAcknowledgement(body.getId());
            creator.setqueryByParameter(queryByParameter);
            // found selects code OK with both counts set to 1, or NF with both counts set to 0.
            creator.setQueryAck(CodeCreator.createCode(found ? "OK" : "NF",CS.class),queryByParameter.getQueryId(),found ? 1 : 0 , found ? 1 : 0 , 0);
            trans.stl().info(CommandUtils.currentTime()+": PDQ Response is created.");

            trans.data().createSetSoapRsp(
                    MessageMarshaller.toDocument(creator.getMessage()).getDocumentElement(),
                    trans.stl());

        } catch (Exception e)
        {
            // SExceptions raised above keep their specific info. Any other failure, including one
            // from the subclass's findRecord, is logged with its cause and replaced by a generic
            // AOKRequestFailed.
            if( e instanceof  SException ) throw (SException) e;
            trans.stl().addException(STLLevel.ERROR, new STLException(e));
            throw new SException(SExceptionInfoAOKService.AOKRequestFailed, null,(String)null);
        }

        // This point is reached only after a response has been set; every failure leaves the
        // method through an exception.
        return HandlerTerminationCondition.CONTINUE;
    }

    /**
     * This method is responsible for retrieving the Insuree by kvnr from the designated
     * System (data base, datastorage, cached data ... etc).
     * @param trans     The SUSI Service Transaction.
     * @param kvnr      The Insuree KVNR.
     * @return          The retrieved insuree Record or null in case the kvnr is not found.
     * @throws Exception in case an exception happened.
     */
    protected abstract InsureeRecord findRecord(SusiSoapTransactionInstance trans, String kvnr) throws Exception;
}
