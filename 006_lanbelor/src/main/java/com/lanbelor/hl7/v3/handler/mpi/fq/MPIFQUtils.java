/*
 * Builds forward-queue (FQ) entries that carry an HL7 v3 patient-merge message as SOAP 1.2, and
 * stores review records for a clearing table. addToFQ builds one shared property map, then calls
 * _addToFQ with a copy tagged by ClearingForwardType for XDS, for KBS and for an optional delete
 * message. _addToFQ wraps the message in SOAP, gets a DTO from mapValue2Dto, sets the destination,
 * retry, patient and serialized data, and inserts it. The insert can run inside a transaction
 * whose commit or rollback is handed to the transaction instance. storeClearingTable sends a
 * ReviewHolder to a review service and returns the int that service gives back.
 */
package com.lanbelor.hl7.v3.handler.mpi.fq;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoDTO;
import com.lanbelor.exception.info.SExceptionInfoHL7V2Server;
import com.lanbelor.fq.review.client.FQReviewConsumer;
import com.lanbelor.fq.review.client.ReviewHolder;
import com.lanbelor.hl7.v3.handler.mpi.MPICode;
import com.lanbelor.hl7.v3.handler.mpi.MPIIntegrationException;
import com.lanbelor.hl7.v3.handler.mpi.PIXMPIIntegrationConfiguration;
import com.lanbelor.hl7v3.messages.HL7V3Action;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIMT000100UV01AttentionLine;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.SC;
import com.lanbelor.hl7v3.ws.common.ST;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.susi.core.resolver.ValueResolverBase;
import com.lanbelor.susi.core.service.handler.SusiHandler;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.susi.hl7.client.Hl7IIUtil;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.soap.STLSoapMsgCreatorCallBack;
import com.lanbelor.translog.soap.SoapSerializer_12;
import com.tmed.cldto.base.shared.DtoInfo;
import com.tmed.cldtofw.shared.DtoInfoFacFW;
import com.tmed.db.FQDBAccess;
import com.tmed.dto.db.DtoConnect;
import com.tmed.dto.forward.ForwardDto;
import com.tmed.dto.susi.DBCommitRollbackHandler;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.soap.SOAPMessage;

public class MPIFQUtils
{
    /**
     * Every entry uses the PATIENT_MERGE action and the patient uid converted from originalCPID to
     * CX; XDS and KBS both send xdsKbsMessage. Their suffix is the use-case ids joined by "_" plus
     * "_RemoveXDSDocuments" when mergeLocalPID is null, else "_ELGA-1": ids [A,B] with a null
     * mergeLocalPID give "A_B_RemoveXDSDocuments", stored as forward type
     * "HANDLER:A_B_RemoveXDSDocuments".
     */
    public static void addToFQ(final SusiSoapTransactionInstance trans, final PIXMPIIntegrationConfiguration configuration, final List<String> clearingTablePKs,
                               final List<String> useCaseIds,
                               final PRPAIN201304UV02 xdsKbsMessage,
                               final PRPAIN201304UV02 deleteMessage,
                               final II originalCPID,
                               final II mergeLocalPID,
                               final boolean xdsEnabled, final boolean kbsEnabled) throws Exception
    {
        trans.stl().info("MPIFQUtils.addToFQ: Adding ASYNCHRONOUS FQ entries for xdsEnabled=" + xdsEnabled + ", kbsEnabled=" + kbsEnabled + " Services");

        // Base properties shared by all entries; each branch copies this map before adding
        // ClearingForwardType, so one entry's type never reaches another.
        final HashMap<String,String> additionalProps = new HashMap<String, String>();
        // Lists are joined with commas, e.g. PKs ["7","9"] give "7,9" and an empty list gives an
        // empty string; both lists must be non-null or the stream call throws
        // NullPointerException.
        additionalProps.put("CLEARING_TABLE_PK",clearingTablePKs.stream().collect(Collectors.joining(",")));
        additionalProps.put("USE_CASE_ID",useCaseIds.stream().collect(Collectors.joining(",")));
        additionalProps.put("ORGANIZATION", configuration.getCommunityDomain().domain());
        additionalProps.put("STLContextID",trans.stl().contextID());
        additionalProps.put("rqAction",trans.data().soapActionRqStr());

        if (xdsEnabled)
        {
            trans.stl().info("MPIFQUtils.addToFQ: Adding FQ entries with Clearing PKs, " + clearingTablePKs + ", for the use-cases, " + useCaseIds + ", to the following Endpoints:" + configuration.getXdsServiceClient().wse().URL().toExternalForm());

            // Copy first so the XDS tag stays out of the shared map.
            HashMap<String,String> props = new HashMap<>(additionalProps); props.put("ClearingForwardType", "XDS");
            _addToFQ(trans,configuration,configuration.getXdsServiceClient().wse().URL().toExternalForm(),xdsKbsMessage,
                     HL7V3Action.PATIENT_MERGE.actionName, props, new Hl7IIUtil().toCX(originalCPID),
                     useCaseIds.stream().collect(Collectors.joining("_"))+"_" + (mergeLocalPID == null ? "RemoveXDSDocuments" : "ELGA-1"));
        }

        // Runs independently of the XDS branch, so with both flags set two entries are stored for
        // the same message.
        if (kbsEnabled)
        {
            trans.stl().info("MPIFQUtils.addToFQ: Adding FQ entries with Clearing PKs, " + clearingTablePKs + ", for the use-cases, " + useCaseIds + ", to the following Endpoints:" + configuration.getKbsServiceClient().wse().URL().toExternalForm());

            HashMap<String,String> props = new HashMap<>(additionalProps); props.put("ClearingForwardType", "KBS");
            _addToFQ(trans,configuration,configuration.getKbsServiceClient().wse().URL().toExternalForm(),xdsKbsMessage,
                     HL7V3Action.PATIENT_MERGE.actionName, props, new Hl7IIUtil().toCX(originalCPID),
                     useCaseIds.stream().collect(Collectors.joining("_"))+"_" + (mergeLocalPID == null ? "RemoveXDSDocuments" : "ELGA-1"));
        }

        //
        // add Merge Delete Type:
        //
        if (deleteMessage != null)
        {
            // The delete entry goes to the URL of the current HTTP request rather than a
            // configured client, and its forward type ends in "_Delete".
            HashMap<String,String> props = new HashMap<>(additionalProps); props.put("ClearingForwardType", "ZPI");
            _addToFQ(trans,configuration,trans.data().httpRq().getRequestURL().toString(),deleteMessage,
                     HL7V3Action.PATIENT_MERGE.actionName, props, new Hl7IIUtil().toCX(originalCPID),
                     useCaseIds.stream().collect(Collectors.joining("_")) + "_Delete");
        }
    }

    /// stores the message as SOAP entry in the forward queue
    private static void _addToFQ(final SusiSoapTransactionInstance trans, final PIXMPIIntegrationConfiguration configuration,
                                 final String url,
                                 final Message msg,final String action,final HashMap<String,String> additionalProps,final String patUid,
                                 final String fwTypeExtension ) throws Exception
    {
        SoapParameter soapParams = new SoapParameter(new SoapEndpoint(url,"SOAP 1.2 Protocol"),action,null,null,null,null);
        // Marshals the message to a DOM document and wraps it in a SOAP envelope for the endpoint
        // above, with creation logged through the STL callback.
        SOAPMessage soap  = new SoapMessageCreator(new STLSoapMsgCreatorCallBack(trans.stl(), true, null))
                .createSoap(soapParams,MessageMarshaller.toDocument(msg));
        // MAX_RETRY is a static field, so this assignment changes the limit for every later reader
        // in the JVM.
        ForwardDto.MAX_RETRY = 10; // the entry's retry is set above this, so the handler retry is not used
        // Records whether this call opened the transaction, so the finally block registers commit
        // or rollback only for a transaction it began.
        boolean opened = false;
        final DtoConnect connect = new DtoConnect(configuration.getFQDataSource(),trans.stl());
        final FQDBAccess db = new FQDBAccess(connect);
        if (configuration.isFQUseTransaction())
        {
            opened = true;
            connect.openTransaction();
        }
        try
        {
            // The enricher sets styUid and serviceCfgName before the resolvers run, so a resolver
            // for the same field would overwrite them.
            ForwardDto dto = mapValue2Dto(db,trans,trans.actHandlerExecuted(),
                                          (x,y) -> {y.setStyUid("Hl7V3FeedFqHandler");y.setServiceCfgName("FQ_DIRECT");},
                                          configuration.getFQDtoValueResolver(),
                                          configuration.getFQDtoPropsValueResolver());
            // Set unconditionally here, whereas mapValue2Dto sets it only when the context ID is
            // non-null.
            dto.setTransactionID(trans.stl().contextID());
            // These properties are applied after the resolver-set properties and the stl*
            // properties.
            if (additionalProps != null) additionalProps.forEach((x,y) -> dto.addProp(x,y));
            //
            // set the remaining forward properties:
            //
            if (url != null) dto.setDestination(url);
            // With MAX_RETRY at 10 this gives 11, one above the limit.
            dto.setRetry(ForwardDto.MAX_RETRY + 1);
            dto.setActive(0);
            dto.setPatUid(patUid);
            // Serialization is timed as its own STL part; the SOAP bytes become the entry's data
            // file.
            trans.stl().startPart(MPIFQUtils.class,"serializeDataFile");
            dto.setDataFile( new SoapSerializer_12(trans.stl()).serialize(soap,false,true) );
            trans.stl().stopActPart();
            dto.setForwardType("HANDLER:" + fwTypeExtension);
            db.insert(dto);
            trans.stl().info("added FQ entry for group :" + dto.getForwardGroup() + ", with PK :" + dto.getPk() + ", and forwardType :" + dto.getForwardType());
        }
        finally
        {
            // The single & evaluates both sides, and both must be true. The commit or rollback is
            // left to the transaction's callback, and it is registered even when the insert
            // throws.
            if (configuration.isFQUseTransaction() & opened) new DBCommitRollbackHandler(connect).addCommitRollbackCallBack(trans);
        }
    }

    /**
     * Builds a keyword/value pair whose keyword has the fixed code MPI_INTEGRATION and a fixed
     * code system, with the key as the keyword value and the value as an ST.
     */
    private static MCCIMT000100UV01AttentionLine createAttentionLine(String key, String value)
    {
        MCCIMT000100UV01AttentionLine ret = new MCCIMT000100UV01AttentionLine();

        SC sc = new SC(); sc.setCode("MPI_INTEGRATION"); sc.setCodeSystem("1.3.6.1.4.1.21998.2.1.10.13"); sc.setValue(key);
        ret.setKeyWordText(sc);
        ST st = new ST(); st.setValue(value);
        ret.setValue(st);

        return ret;
    }

    /**
     * The use-case id comes from the exception's info code, and the ack codes are mapped
     * one-to-one to MPICode. The holder goes to the review service at the given endpoint, whose
     * int result is returned.
     */
    public static int storeClearingTable(final SusiSoapTransactionInstance trans, final URL reviewServiceEndpoint, final MPIIntegrationException exception, final String organization, final String oldPIDSegment, final String newPIDSegment, final String oldDonorPIDSegment, final Byte state) throws Exception
    {
        final ReviewHolder review = new ReviewHolder();

        review.setEventDate(new Date());
        review.setUseCaseID(exception.getInfo().getCode());
        // Falls back to the STL message id when there is no context id, so the field is filled
        // even outside a context.
        review.setStlContextID(trans.stl().contextID() != null ? trans.stl().contextID() : trans.stl().getID().toString());
        review.setStlMessageID(trans.stl().getID().toString());
        review.setOrganization(organization);
        review.setOldDonorPIDSegment(oldDonorPIDSegment);
        review.setNewPIDSegment(newPIDSegment);
        review.setOldPIDSegment(oldPIDSegment);
        // A null state is stored as 0.
        review.setState(state != null ? state : 0);
        // -1 is stored as the selected action on every new review.
        review.setSelectedAction((byte) -1);
        // With no ack codes the list stays null rather than empty.
        review.setCodes(exception.getMpiAckCodes() != null ? exception.getMpiAckCodes().stream().map(MPICode::new).collect(Collectors.toList()) : null);

        return FQReviewConsumer.insertReviewForPk(reviewServiceEndpoint.toExternalForm(),review);
    }

    // Creates a base forward DTO, lets the optional enricher adjust it, then sets the DTO fields
    // and properties from the given value resolvers.
    public static <T extends SusiTransactionInstance> ForwardDto mapValue2Dto(FQDBAccess db, T trans, SusiHandler handler, CheckedBiConsumer<T,ForwardDto> enricher, List<ValueResolverBase> dtoValueResolver, List<ValueResolverBase> dtoPropsValueResolver) throws SException
    {
        // Creating the base DTO and registering its PK as an STL index id form one step; any
        // Throwable there, Errors included, becomes ErrorCreatingBaseFwDto carrying the handler's
        // config hierarchy.
        ForwardDto dto = null;
        try
        {
            trans.stl().startPart(MPIFQUtils.class,"createForwardDto");
            dto = db.createBaseDto();
            if (trans.stl().contextID() != null) dto.setTransactionID(trans.stl().contextID());
            trans.stl().addIndexIDs(dto.getPk());
            trans.stl().stopActPart();
        }
        catch (Throwable e)
        {
            throw new SException(SExceptionInfoDTO.ErrorCreatingBaseFwDto, e.getMessage(), handler.buildCfgHierarchyInfo(), e);
        }

        // Runs outside both try blocks, so an SException from the enricher reaches the caller
        // unwrapped.
        if (enricher != null) enricher.accept(trans,dto);

        try
        {
            trans.stl().startPart(MPIFQUtils.class,"mapValues2Dto");
            // The debug flag is read once and reused for every resolver below.
            boolean debug = trans.stl().shouldLog().debug();

            // default DTO:
            DtoInfo dtoInfo = DtoInfoFacFW.getInstance().getDtoInfo(0);

            // Each resolver's key must name a field of the DTO info at index 0; the field's index
            // is looked up and the resolved value is set by that index. dtoValueResolver must not
            // be null.
            for (ValueResolverBase resolver : dtoValueResolver)
            {
                String dtoFieldName = resolver.getKey();
                int dtoFieldIndex = dtoInfo.getFieldDefIndex(dtoFieldName);
                String value = resolver.resolveValue(trans.data(), null, trans.stl());
                if (debug) trans.stl().debug("setDtoValue <" + dtoFieldName + ":" + dtoFieldIndex + "> '" + value + "'");
                dto.setDtoValueFast(dtoFieldIndex, value);
            }
            // Some resolver or the enricher must set the forward group; if none does, this
            // exception is wrapped below as ErrorMappingValuesFromMsgForDTO.
            if (dto.getForwardGroup() == null) throw new Exception("ForwardGroup is null after mapping values to DTO");

            // STL ids are stored after the field mapping and before the property resolvers, which
            // can later set the same names.
            dto.setProp("stlID"    ,trans.stl().getID().value());
            dto.setProp("stlCtxID" ,trans.stl().contextID());
            dto.setProp("stlAddID" ,trans.stl().getID().value());
            dto.setProp("stlAction",trans.stl().getActorInstance().value() + "." + trans.stl().getAction().value());

            // propFields:
            for (ValueResolverBase resolver : dtoPropsValueResolver)
            {
                // Property names come from the resolver's "attribute" attribute, not from its key
                // as with the field resolvers.
                String propFieldName = resolver.getAttrValNotNull("attribute");
                String value = resolver.resolveValue(trans.data(), null, trans.stl());
                if (debug) trans.stl().debug("setDtoPropValue <" + propFieldName + "> '" + value + "'");
                dto.setProp(propFieldName, value);
            }
            trans.stl().stopActPart();
            return dto;
        }
        catch (Throwable e)
        {
            // Any failure in field or property mapping, including the null forward group, surfaces
            // as this one error code.
            throw new SException(SExceptionInfoHL7V2Server.ErrorMappingValuesFromMsgForDTO, e.getMessage(), handler.buildCfgHierarchyInfo(), e);
        }
    }
}
