/*
 * Answers PDQ queries. If the SOAP response already produced earlier in the chain holds at least
 * one patient, it is left as it is. Otherwise the HL7 v3 request is converted into a UPI Request,
 * sent through a UPIConsumer, and the UPI Response is mapped back into a PRPAIN201306UV02 that
 * becomes the SOAP response. classLoaded fills the shared mapper configuration and finds the
 * endpoint, and execute needs both. A failed UPI call turns into an error response message, while
 * every other failure is rethrown as an SException with V3ProcessingFailed.
 */
package com.lanbelor.hl7.v3.handler.upi;

import ch.ech.xmlns.ech_0214._1.Request;
import ch.ech.xmlns.ech_0214._1.Response;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.security.SSLConfigType;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.messages.HL7V3Action;
import com.lanbelor.hl7v3.messages.creators.ResponseMessageCreator;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.handler.SOAPExecutionHandler;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.STLSoapUtil;
import com.lanbelor.upi.client.UPIConsumer;
import com.lanbelor.upi.mapper.FindCandidatesMapper;
import com.lanbelor.upi.mapper.FindCandidatesResponseMapper;
import com.lanbelor.upi.mapper.UPIMapperConfiguration;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

public class UPIPDQHandler extends SOAPExecutionHandler<SusiSoapTransactionInstance> {

    /**
     * Any SOAP action other than PDQ_QUERY is rejected before any message is parsed.
     */
    private static final List<HL7V3Action> SUPPORTED_ACTIONS = Arrays.asList(new HL7V3Action[] { HL7V3Action.PDQ_QUERY });

    /**
     * This is filled once in classLoaded and then read by every execute call. It is passed to both
     * the request mapper and the response mapper.
     */
    private UPIMapperConfiguration mapperConfiguration = new UPIMapperConfiguration();

    /**
     * This is the first WSE child found on the handler, or null when the handler has none.
     */
    private WSE spidEndpoint;

    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();

        // Every item here is required through getCINotNull. parseInt below throws
        // NumberFormatException for a non-numeric minorVersion, and parseBoolean yields false for
        // any value other than "true", compared case-insensitively.
        this.mapperConfiguration.setManufacturer(handler().getCINotNull("manufacturer").getValue());
        this.mapperConfiguration.setMinorVersion(Integer.parseInt(handler().getCINotNull("minorVersion").getValue()));
        this.mapperConfiguration.setProductName(handler().getCINotNull("productName").getValue());
        this.mapperConfiguration.setProductVersion(handler().getCINotNull("productVersion").getValue());

        this.mapperConfiguration.setQueryAlgorithm(handler().getCINotNull("queryAlgorithm").getValue());
        this.mapperConfiguration.setSenderId(handler().getCINotNull("senderId").getValue());
        this.mapperConfiguration.setRecipientId(handler().getCINotNull("recipientId").getValue());
        this.mapperConfiguration.setTestDeliveryFlag(Boolean.parseBoolean(handler().getCINotNull("testDeliveryFlag").getValue()));
        this.mapperConfiguration.setSpidDomain(handler().getCINotNull("spidDomain").getValue());
        this.mapperConfiguration.setVnDomain(handler().getCINotNull("vnDomain").getValue());
        this.mapperConfiguration.setSpidCategory(handler().getCINotNull("spidCategory").getValue());
        this.mapperConfiguration.setResponseLanguage(handler().getCINotNull("responseLanguage").getValue());
        this.mapperConfiguration.setQueryDetailLevelOfResponse(handler().getCINotNull("queryDetailLevelOfResponse").getValue());

        // This runs after all the setters, so it checks the complete configuration.
        this.mapperConfiguration.validate();

        // findAny gives no ordering guarantee, so with several WSE children any one of them may be
        // chosen.
        this.spidEndpoint = (WSE) handler().getChilds().stream().filter(x -> x instanceof WSE).findAny().orElse(null);
    }

    @Override
    public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {

        try {

            HL7V3Action action = HL7V3Action.forName(trans.data().soapAction().rqAction());

            if (!SUPPORTED_ACTIONS.contains(action))
                throw new Exception(trans.data().soapAction().rqAction() + "is not supported!");

            // count stays 0 when no response exists yet, so a missing response and an empty result
            // take the same forwarding path.
            int count = 0;

            Element soapRsp = trans.data().soapRspBodyRootElem();

            if (soapRsp != null) {

                Message msg = MessageUnmarshaller.unmarshall(STLSoapUtil.getSingleBodyRootElem(trans.data().soapRspBodyRootElem(), true));

                if (!(msg instanceof PRPAIN201306UV02))
                    throw new Exception("Message is not supported.");

                PRPAIN201306UV02 rsp = (PRPAIN201306UV02) msg;

                // For example, a response holding 2 patients gives count 2, which skips the UPI
                // call and leaves the existing response untouched.
                count = FindCandidatesResponseExtractor.countPatient(rsp);
            }

            if (count == 0) {

                trans.stl().info("Rsp is null or no patient found --> forwarding to UPI Supplier");

                // The request body's single root element must be a PRPAIN201305UV02. It is also
                // passed to the response mapper and the error-message creator.
                Message rq = MessageUnmarshaller.unmarshall(STLSoapUtil.getSingleBodyRootElem(trans.data().soapRqBodyRootElem(), true));

                if (!(rq instanceof PRPAIN201305UV02))
                    throw new Exception("Message is not supported.");

                trans.stl().info("Converting hl7v3 message to UPI Request");

                Request request = FindCandidatesMapper.convert((PRPAIN201305UV02) rq, this.mapperConfiguration);

                trans.stl().info("hl7v3 message converted to UPI Request");

                UPIConsumer consumer = new UPIConsumer();

                if (spidEndpoint.url().toLowerCase().startsWith("https"))
                    consumer.setSSLConfiguration(spidEndpoint.sslConfig(SSLConfigType.Client));

                consumer.setEndpoint(spidEndpoint.URL());
                consumer.setSSLConfiguration(spidEndpoint.sslConfig(SSLConfigType.Client));

                // The consumer's SOAP traffic is written to this transaction's log.
                consumer.getSoapLoggingHandler().setLogger(trans.stl());

                PRPAIN201306UV02 v3Rsp = null;

                trans.stl().info("calling the UPI Supplier");

                // Any exception from the call or from the response mapping is logged at ERROR
                // level. It is then turned into a v3 error response built from the request and the
                // exception message, so the caller gets a message instead of a fault.
                try {
                    Response response = consumer.querySpid(request);

                    trans.stl().info("UPI Supplier called --> converting the response to v3.");

                    v3Rsp = FindCandidatesResponseMapper.convert(response, mapperConfiguration, (PRPAIN201305UV02) rq);

                    trans.stl().info("UPI Response converted to hl7v3 message");

                } catch (Exception e) {
                    trans.stl().warn("An error happened when calling the UPI Supplier");

                    trans.stl().addException(STLLevel.ERROR, new STLException(e));

                    v3Rsp = (PRPAIN201306UV02) ResponseMessageCreator.createResponseMessage(rq, e.getMessage());

                }

                // This sets the SOAP response for the transaction, whether it came from the UPI
                // answer or from the error path.
                trans.data().createSetSoapRsp(MessageMarshaller.toDocument(v3Rsp).getDocumentElement(), trans.stl());
            }

        } catch (final Exception e) {
            // The unsupported action, the wrong message types and any unmarshalling or mapping
            // failure outside the inner try all end up here.
            throw new SException(SExceptionInfoHl7V3Server.V3ProcessingFailed, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
        }

        return HandlerTerminationCondition.CONTINUE;
    }
}
