/*
 * Runs the forwarding inherited from ForwardHL7SoapToWse, then a postExecute hook that subclasses
 * can override to decide how the chain continues.
 */
package com.lanbelor.hl7.v3.handler;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

public class HL7RqRspHandler extends ForwardHL7SoapToWse {
   @Override
   public HandlerTerminationCondition execute (SusiSoapTransactionInstance trans) throws SException {
      // The condition returned by the forwarding is discarded, so only postExecute decides the
      // result.
      super.execute(trans);
      return postExecute(trans);
   }

   protected HandlerTerminationCondition postExecute (SusiSoapTransactionInstance trans) throws SException {
      return HandlerTerminationCondition.CONTINUE;
   }
}
