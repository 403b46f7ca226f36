/*
 * Chooses where each HL7 v3 transaction is forwarded. PDQ actions go to the local community's PDQ
 * supplier endpoint and all others go to its PIX manager endpoint. Missing communities, a missing
 * local community or a missing endpoint abort with an SException before any forward target is set.
 */
package com.lanbelor.hl7.v3.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.Community;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

/**
 * based on the pix/pdq message and the locally configured communities, this forwarder setup the forwarding to the corresponding WSE of the communities.
 */
public final class HV3LocalCommunityWseSetup extends HL7Handler {
   
   public HV3LocalCommunityWseSetup() {
   }

   @Override
   public void classLoaded () throws CodeSystemException {
      super.classLoaded();
   }
   
   @Override
   public HandlerTerminationCondition execute (SusiSoapTransactionInstance trans) throws SException {
      // Resolved here for the debug log. The endpoint getters below look the local community up
      // again.
      Community localCommunity = localCommunityNN();
      if (trans.stl().shouldLog().debug()) { trans.stl().debug("handle action :"+trans.data().soapActionRqStr() + " for local community :"+localCommunity); }

      WSE wse = isPDQAction(trans) ? pdqWSELocalCommunityNN() : pixWSELocalCommunityNN();
      trans.stl().info("WSE to forward transaction '"+trans.data().soapActionRqStr()+"' is :"+wse.toString());
      // Only the endpoint is given; the remaining three forwarding arguments are null.
      trans.setForwardTo(wse, null, null, null);
      return HandlerTerminationCondition.CONTINUE;
   }
}
