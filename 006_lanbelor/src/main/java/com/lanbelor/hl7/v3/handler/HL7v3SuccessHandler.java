/*
 * Answers supported HL7 v3 patient requests with an acknowledgement built from the request itself;
 * every other action passes through untouched. The request body is unmarshalled into a Message,
 * ResponseMessageCreator builds the response, and MessageMarshaller turns it into a DOM document.
 * That document's root element becomes the transaction's SOAP response.
 */
package com.lanbelor.hl7.v3.handler;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.hl7v3.messages.HL7V3Action;
import com.lanbelor.hl7v3.messages.creators.ResponseMessageCreator;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.handler.SOAPExecutionHandler;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

import java.util.Arrays;
import java.util.List;

public class HL7v3SuccessHandler extends SOAPExecutionHandler<SusiSoapTransactionInstance> {
   /**
    * Only these six actions get an acknowledgement. PDQ continuation and cancel are not listed, so
    * they continue without a response being set.
    */
   private static List<HL7V3Action> RQ_SUPPORTED_ACTIONS = Arrays.asList(
         HL7V3Action.PATIENT_INSERT,
         HL7V3Action.PATIENT_UPDATE,
         HL7V3Action.PATIENT_DELETE,
         HL7V3Action.PATIENT_MERGE,
         HL7V3Action.PIX_QUERY,
         HL7V3Action.PDQ_QUERY
   );
   
   @Override
   public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
      try {
         HL7V3Action action = HL7V3Action.forName(trans.data().soapAction().rqAction());
         if (!RQ_SUPPORTED_ACTIONS.contains(action)) { return HandlerTerminationCondition.CONTINUE; }
         
         Message msg = MessageUnmarshaller.unmarshall(trans.data().soapRqBodyRootElem());
         trans.data().createSetSoapRsp(MessageMarshaller.toDocument(ResponseMessageCreator.createResponseMessage(msg, (String)null)).getDocumentElement(), trans.stl());
      } catch (Exception e) {
         throw new SException(SExceptionInfo.GenericProcessingException, 
                              "Unable to create a successfull ACK!",
                              handler().buildCfgHierarchyInfo());
      }
      return HandlerTerminationCondition.CONTINUE;
   }
}
