package com.lanbelor.uk.pds.client;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.soap.exception.SoapFaultException;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.susi.soap.SusiSoapClient;
import com.lanbelor.susi.soap.connection.URLConnectionSetup;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.STLSoapUtil;
import com.lanbelor.translog.soap.contents.STLSoapTxtContent;

import java.net.URL;

import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPMessage;

/**
 * Sends a PDS SOAP request, logs request and response, and turns every failure into an SException.
 */
public class SoapClient {

   /**
    * Processes the given SOAP request
    *
    * @param        soapMsg  the request as a SOAP Msg
    *
    * @throws    Exception  if the request cannot be processed or the response contains a SOAP fault
    *
    * @return     the SOAP response
    */
   public SOAPMessage processSoap(SOAPMessage soapMsg, SusiHttpTransactionInstance trans, SusiResource susiResource, STL stl) throws Exception {

      // The log entry name is the current method name plus "SoapRq".
      stl.addContent(STLLevel.INFO, new STLSoapTxtContent(soapMsg, stl.getActIdent().getMethodName() + "SoapRq", true));
      SusiResource clients;
      // With a transaction, clients come from the executed handler's "Clients" resource; otherwise
      // the caller's resource is used as is.
      if (trans != null) {
        clients  = trans.actHandlerExecuted().filter().resource("Clients");
      } else {
        clients = susiResource;
      }
      // A "SpinePDS" entry must exist under the chosen clients resource.
      SusiResource client = clients.filter().resource("SpinePDS");

      // The resolved object must be a WSE or the assignment throws.
      WSE wse = client.filter().resolveHierarchical("SpinePDS");

      String msgID = STLSoapUtil.getSOAPHeaderMsgID(soapMsg.getSOAPHeader(), false);
      SOAPMessage rsp = null;

      try {
         rsp = handleSoapCommunication(trans,  soapMsg, msgID, wse, stl);
         stl.addContent(STLLevel.INFO, new STLSoapTxtContent(rsp, stl.getActIdent().getMethodName() + "SoapRsp", false));
         // Expected to throw when the body holds a SOAP fault, so a returned response has passed
         // this check.
         SusiSoapClient.parseForSoapFault(rsp.getSOAPBody().getOwnerDocument(), null, wse, stl) ;
         return rsp;

      }
      
      catch (Exception e) {

        // SExceptions pass through unchanged, SOAP faults keep their reason and code, and any
        // other error becomes UnableToProcessSoapRq carrying the original message.
        if (e instanceof SException) {
           throw e;
        } else if (e instanceof SoapFaultException) {
           SoapFaultException se = (SoapFaultException) e;
           throw new SException(new SExceptionInfo(STLLevel.ERROR, se.getReason(), se.getCode()), "to '" + wse.toString(), wse.cfgKey(), e );
        } else {
           throw new SException(SExceptionInfoSoap.UnableToProcessSoapRq, "to '" + wse.toString() + " [" + e.getMessage() + "]", wse.cfgKey(), e);
        }
      }
   }

   /**
    * Calls target service by sending the SOAP message
    *
    * @param     trans represents the current transaction
    * @throws    Exception  is thrown if the data provider cannot be reached or if an exception is thrown while issuing the SoapRequest
    *
    */
   private SOAPMessage handleSoapCommunication(SusiHttpTransactionInstance trans,
                                               SOAPMessage rq, String msgID,
                                               WSE wse, STL stl) throws Exception {
      URLConnectionSetup connectionSetup = new URLConnectionSetup();
      // Always null here, so connection setup gets no transaction data.
      SusiTransactionData inputData = null;
      // The log part opened here is closed in the finally block on every path.
      stl.startPart(getClass().getSimpleName() + ":soapCommunication", wse.url());
      stl.getActPart().setIsCommunicationPart();

      try {
         stl.addProp("messageID", msgID);

         stl.trace("using SOAPConnectionFactory/SOAPConnection - streamHandler is null");
         URL urlObj = connectionSetup.setup(wse, stl, inputData);

         // A new connection is created for each call.
         SOAPConnectionFactory myFct = SOAPConnectionFactory.newInstance();
         SOAPConnection myCon = myFct.createConnection();
         SOAPMessage rsp = null;


         try {
            // Call failures are logged inside the communication part before being rethrown.
            rsp = myCon.call(rq, urlObj);
         } catch (Exception e) {
            stl.error(e.getMessage(), e);
            throw e;
         } finally {
            myCon.close();
         }

         // Parse errors in the response are traced and rethrown, so processSoap wraps them.
         try {
            if (rsp != null) {
               // accessing body and header makes the response get parsed here
               rsp.getSOAPBody();
               rsp.getSOAPHeader();
            } else {
               stl.debug("handleSoapCommunication: soap response is null.");
            }
            return rsp;
         } catch (Exception e) {
            stl.trace(new Object[] { "java impl bug reading multipart :" + e.getMessage(), e });
            throw e;
         }
      } finally {
         // Closes the log part even when the call or parsing throws.
         stl.stopActPart();
      }
   }
}
