/*
 * Abstract base for HL7 v3 SOAP handlers. It reads the Communities configuration once, in
 * classLoaded, and offers lookups that turn missing configuration into an SException carrying the
 * configuration hierarchy info. localCommunityNN and communityNN fail first when no communities
 * were resolved. They rethrow an SException unchanged and wrap any other exception. The PIX and
 * PDQ endpoint getters build on localCommunityNN and also fail when the endpoint is null. The
 * action tests compare the request SOAP action name with HL7V3Action names.
 */
package com.lanbelor.hl7.v3.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.Communities;
import com.lanbelor.config.interfaces.Community;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.hl7.PatIdImpl;
import com.lanbelor.hl7v3.messages.HL7V3Action;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.susi.security.handler.SOAPExecutionHandler;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

public abstract class HL7Handler extends SOAPExecutionHandler<SusiSoapTransactionInstance> {
   /**
    * Set only by classLoaded and null before then. If the filter resolves nothing, every lookup
    * below reports NOCommunitiesConfigurationFound.
    */
   private Communities communities = null;

   @Override
   public void classLoaded () throws CodeSystemException {
      super.classLoaded();
      this.communities = handler().filter().resolveHierarchical("Communities");
   }
   
   public final Communities communities () {
      return communities;
   }
   
   public final Community localCommunityNN () throws SException {
      if (communities() == null) { throw new SException(SExceptionInfoHl7V3Server.NOCommunitiesConfigurationFound, handler().buildCfgHierarchyInfo()); }
      try {
         return communities().localCommunityNN();
      } catch (Exception e) {
         // An SException passes through with its own info. Only other exceptions become
         // NoLocalCommunityConfigured, with the cause attached.
         if (e instanceof SException) {
            throw (SException) e;
         } else {
            throw new SException (SExceptionInfoHl7V3Server.NoLocalCommunityConfigured, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
         }
      }
   }
   
   public final Community communityNN (String id) throws SException {
      if (communities() == null) { throw new SException(SExceptionInfoHl7V3Server.NOCommunitiesConfigurationFound, handler().buildCfgHierarchyInfo()); }
      try {
         return communities().communityNN(id);
      } catch (Exception e) {
         if (e instanceof SException) {
            throw (SException) e;
         } else {
            throw new SException (SExceptionInfoHl7V3Server.UnableToLocateCommunityForID, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
         }
      }
   }
   
   public final WSE pixWSELocalCommunityNN () throws SException {
      WSE wse = localCommunityNN().pixManagerWSE();
      if (wse == null) { throw new SException (SExceptionInfoHl7V3Server.NoPIXEndpointForLocalCommunity, handler().buildCfgHierarchyInfo()); }
      return wse;
   }
   
   public final WSE pdqWSELocalCommunityNN () throws SException {
      WSE wse = localCommunityNN().pdqSupplierWSE();
      if (wse == null) { throw new SException (SExceptionInfoHl7V3Server.NoPDQEndpointForLocalCommunity, handler().buildCfgHierarchyInfo()); }
      return wse;
   }
   
   /**
    * Exactly three action names count as PDQ: query, continuation and cancel.
    */
   public boolean isPDQAction (SusiSoapTransactionInstance trans) {
      return trans.data().soapAction().rqAction().equals(HL7V3Action.PDQ_QUERY.actionName) || 
             trans.data().soapAction().rqAction().equals(HL7V3Action.PDQ_QUERY_Continue.actionName) || 
             trans.data().soapAction().rqAction().equals(HL7V3Action.PDQ_QUERY_Cancel.actionName);
   }
   
   /**
    * Anything that is not one of those three PDQ actions counts as PIX. That includes merge,
    * insert and any unrecognised action name.
    */
   public boolean isPIXAction (SusiSoapTransactionInstance trans) {
      return !isPDQAction(trans);
   }
   
   public boolean isPIXMergeAction (SusiSoapTransactionInstance trans) {
      return trans.data().soapAction().rqAction().equals(HL7V3Action.PATIENT_MERGE.actionName);
   }
   
   /**
    * A null II gives null, not an exception. Otherwise extension and root feed PatIdImpl, and any
    * failure becomes NOValidCXPatID tagged "XPIDParsingHandler".
    */
   public static String toCX (II id) throws SException {
      if (id == null) { return null; }
      try {
         return new PatIdImpl(id.getExtension(), id.getRoot(), null).getXdsCX();
      } catch (Exception e) {
         throw new SException (SExceptionInfoXDS.NOValidCXPatID, e.getMessage(), "XPIDParsingHandler", e);
      }
   }
}
