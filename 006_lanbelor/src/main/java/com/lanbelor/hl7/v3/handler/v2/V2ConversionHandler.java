/*
 * Bridges an HL7 v3 SOAP request to an HL7 v2 server. The v3 request is unmarshalled, mapped to v2
 * by a mapper chosen for its type, encoded in pipe format and sent through HL7V2Client. The v2
 * reply is then parsed and mapped back to v3 by a second mapper chosen for the reply's type. Only
 * when no SOAP response exists yet is the v3 reply aligned to the request and set as the response.
 * classLoaded supplies the client and the optional mapping file that both mappers load, and every
 * exception is rethrown as an SException with V3ProcessingFailed.
 */
package com.lanbelor.hl7.v3.handler.v2;

import ca.uhn.hl7v2.parser.PipeParser;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.extractor.MessageExtractor;
import com.lanbelor.hl7v3.mapping.AbstractV2V3Mapper;
import com.lanbelor.hl7v3.mapping.AbstractV3V2Mapper;
import com.lanbelor.hl7v3.mapping.v3v2.GenericMapper;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.hl7v3.ws.interfaces.ResponseMessage;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.hl7.v2.client.HL7V2Client;
import com.lanbelor.susi.security.handler.SOAPExecutionHandler;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

public class V2ConversionHandler extends SOAPExecutionHandler<SusiSoapTransactionInstance> {

    /**
     * When this is null, neither mapper loads a configuration file.
     */
    protected String mappingConfigurationFilePath = null;

    protected HL7V2Client v2Client = null;

    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();
        this.v2Client = (HL7V2Client)handler().getCI("hl7v2Client");
        this.mappingConfigurationFilePath = handler().getAttrVal("mappingConfigurationFilePath");
    }

    @Override
    public HandlerTerminationCondition execute(final SusiSoapTransactionInstance trans) throws SException {
        try {
            // Parsing v3 content of the request
            trans.stl().info(CommandUtils.currentTime() + ": " + "Parsing Incoming V3 Message");
            final Message v3Request = MessageUnmarshaller.unmarshall(trans.data().soapRqBodyRootElem());
            // Converting v3 to v2

            trans.stl().info(CommandUtils.currentTime() + ": " + "Converting Incoming V3 Message to v2");
            // The v3-to-v2 GenericMapper picks a concrete mapper from the runtime type of the
            // request.
            AbstractV3V2Mapper<Message> v3v2Mapper = GenericMapper.getMapper(v3Request);
            // The file is loaded on every execute call, before mapping, into the mapper instance
            // that was just obtained.
            if(this.mappingConfigurationFilePath != null) {
                v3v2Mapper.loadConfiguration(mappingConfigurationFilePath);
            }
            ca.uhn.hl7v2.model.Message v2Request = v3v2Mapper.map_v3v2(v3Request);
            trans.stl().info(CommandUtils.currentTime() + ": " + "Incoming V3 Message Converted Successfully to v2");
            // sending the V2 Request
            PipeParser pipeParser = new PipeParser();
            // The same PipeParser instance encodes the request and parses the reply string, which
            // must be valid pipe-delimited v2 text.
            final String v2RequestContent = pipeParser.encode(v2Request);
            trans.stl().info(CommandUtils.currentTime() + ": " + "Sending the V2 Message to the configured Client: " + v2Client.tcpe().host() + ":" +  v2Client.tcpe().port());
            final String v2ResponseContent = this.v2Client.send(trans.stl(), v2RequestContent, true);
            ca.uhn.hl7v2.model.Message v2Response = pipeParser.parse(v2ResponseContent);
            trans.stl().info(CommandUtils.currentTime() + ": " + "V2 Message Sent Successfully to v2 Server");
            // Converting v2 Response to v3
            trans.stl().info(CommandUtils.currentTime() + ": " + "Converting Incoming V2 Message to v3");
            // The fully qualified names are needed because both mapping packages define a
            // GenericMapper. Here the mapper is chosen from the type of the v2 reply.
            com.lanbelor.hl7v3.mapping.AbstractV2V3Mapper<Message> v2v3Mapper = com.lanbelor.hl7v3.mapping.v2v3.GenericMapper.getMapper(v2Response);
            if(this.mappingConfigurationFilePath != null) {
                v2v3Mapper.loadConfiguration(mappingConfigurationFilePath);
            }
            Message v3Response = v2v3Mapper.map_v2v3(v2Response);
            trans.stl().info(CommandUtils.currentTime() + ": " + "Incoming V2 Message Converted Successfully to v3");
            // Setting The v3 Response

            if(trans.data().soapRspMessage() == null) {
                // The cast requires the mapped message to be a ResponseMessage. If a response was
                // already set earlier in the chain, the converted reply is not used.
                alignResponse(v3Request, (ResponseMessage)v3Response);
                trans.data().createSetSoapRsp(MessageMarshaller.toDocument(v3Response).getDocumentElement(), trans.stl());
            }
        } catch (final Exception e) {
            throw new SException(SExceptionInfoHl7V3Server.V3ProcessingFailed, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
        }
        return HandlerTerminationCondition.CONTINUE;
    }

    /**
     * The response gets a new id whose extension is the current time in milliseconds as a decimal
     * string. Its root is one of two fixed values, picked by whether the request is a
     * PRPAIN201305UV02.
     */
    private static void alignResponse(Message v3Request, ResponseMessage v3Response) {

        v3Response.setId(IdentifierCreator.createIdentifier(v3Request instanceof PRPAIN201305UV02 ? "1.3.6.1.4.1.21998.2.1.10.14" : "1.3.6.1.4.1.21998.2.1.10.11", String.valueOf(new Date().getTime())));

        // The response sender takes the request's receiver device and organization ids.
        if (v3Response.getSender() != null && v3Response.getSender().getDevice() != null) {

            // swap sender/receiver
            setIdentifier(() -> v3Response.getSender().getDevice().getId(), MessageExtractor.extractReceiverID(v3Request));

            setIdentifier(() -> v3Response.getSender().getDevice().getAsAgent().getValue().getRepresentedOrganization().getValue().getId(), MessageExtractor.extractReceiverOrganizationID(v3Request));

        }

        // Only the first receiver is updated, and it takes the request's sender device and
        // organization ids.
        if (v3Response.getReceiver() != null && v3Response.getReceiver().size() > 0 && v3Response.getReceiver().get(0).getDevice() != null) {

            // swap sender/receiver
            setIdentifier(() -> v3Response.getReceiver().get(0).getDevice().getId(), MessageExtractor.extractSenderID(v3Request));

            setIdentifier(() -> v3Response.getReceiver().get(0).getDevice().getAsAgent().getValue().getRepresentedOrganization().getValue().getId(), MessageExtractor.extractSenderOrganizationID(v3Request));
        }

        // point acknowledgements at the request message
        if (v3Response.getAcknowledgement() != null) {
            // Every acknowledgement is pointed at the request's id. This assumes each one has a
            // target message, otherwise the exception surfaces through execute.
            v3Response.getAcknowledgement().forEach(x -> x.getTargetMessage().setId(v3Request.getId()));
        }
    }

    /**
     * Replaces the supplied list's contents with the single identifier. Any exception from the
     * supplier, such as a null link in the getter chain, is swallowed and leaves that part of the
     * message unchanged. So a missing organization does not stop the device id from being set.
     */
    private static void setIdentifier(Supplier<List<II>> supplier, II identifier) {

        List<II> list = null;

        if (supplier != null) {

            try {
                list = supplier.get();
            }catch(Exception e) { /* silent */ }

            if (list != null) {
                list.clear();
                list.add(identifier);
            }
        }

    }

}
