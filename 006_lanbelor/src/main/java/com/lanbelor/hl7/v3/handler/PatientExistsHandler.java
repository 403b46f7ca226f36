/*
 * Checks that the patient named in a request exists by sending a PDQ v3 find-candidates query, and
 * fails the transaction when the query finds nobody. At class load it reads the PDQ client
 * resource and the KVNR domain. For birth time and KVNR it reads either a transaction property
 * name or an XPath, plus optional namespace prefixes. At execute time each value comes from the
 * transaction's cached objects when a property name is set, otherwise from the request by XPath.
 * Any failure other than an SException becomes NO_PATIENT_FOUND.
 */
package com.lanbelor.hl7.v3.handler;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.exception.ExceptionPrefix;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.extractor.AcknowledgementExtractor;
import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.hl7.client.PdqV3ClientResource;
import com.lanbelor.susi.security.handler.SOAPExecutionHandler;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.xml.xpath.XMLNamespaceResolver;
import com.lanbelor.xml.xpath.XPathResolver;

import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PatientExistsHandler extends SOAPExecutionHandler<SusiSoapTransactionInstance> {
   /**
    * Marked as a server fault that is returned externally and is protocol specific. Execute uses
    * it for every failure that is not already an SException.
    */
   private static final SExceptionInfo PATIENT_NOT_FOUND_EXCEPTION_INFO = new SExceptionInfo(STLLevel.ERROR, "Unable to Find the Patient", 
                                                                                             ExceptionPrefix.PIXV3Client,
                                                                                             "NO_PATIENT_FOUND", 
                                                                                             SExceptionInfo.ClientServerFault.SERVER, 
                                                                                             SExceptionInfo.ExternalReturnable.YES,
                                                                                             SExceptionInfo.ProtocolSpecificError.YES);
   
   /**
    * Prefix map used when no namespaces code item is configured. It is static, so all instances
    * share it.
    */
   private static Hashtable<String, String> DEFAULT_NAMESPACES = new Hashtable<String, String>();
   static {
      DEFAULT_NAMESPACES.put("env", "http://www.w3.org/2003/05/soap-envelope");
      DEFAULT_NAMESPACES.put("saml2", "urn:oasis:names:tc:SAML:2.0:assertion");
      DEFAULT_NAMESPACES.put("wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
      DEFAULT_NAMESPACES.put("hl7v3", "urn:hl7-org:v3");
   }
   
   private PdqV3ClientResource pdqClient = null;
   
   private String            birthTimeXpath = null;
   private String            KVNRXPath = null;
   private Domain            KVNRDomain = null;
   
   /**
    * A property name takes precedence over the matching XPath. classLoaded requires at least one
    * of each pair to be set.
    */
   private String            birthTimeTransactionProperty = null;
   private String            KVNRTransactionProperty = null;
   
   private Hashtable<String, String> namespaces;
   private XPathResolver xPathResolver;
   
   @Override
   public void classLoaded() throws CodeSystemException {
      super.classLoaded();
      this.pdqClient = handler().filter().resource("pdqClient");
      this.KVNRDomain = handler().filter().domain("KVNRDomain");
      
      CodeItem birthTimeTransactionPropertyCI  = handler().getCI("birthTimeTransactionProperty");
      if (birthTimeTransactionPropertyCI != null) {
         this.birthTimeTransactionProperty = birthTimeTransactionPropertyCI.getValue();
      }
      CodeItem KVNRTransactionPropertyCI  = handler().getCI("KVNRTransactionProperty");
      if (KVNRTransactionPropertyCI != null) {
         this.KVNRTransactionProperty = KVNRTransactionPropertyCI.getValue();
      }
      
      CodeItem birthTimeXpathCI = handler().getCI("birthTimeXpath");
      if (birthTimeXpathCI != null) {
         this.birthTimeXpath = birthTimeXpathCI.getValue();
      }
      CodeItem KVNRXPathCI = handler().getCI("KVNRXPath");
      if (KVNRXPathCI != null) {
         this.KVNRXPath = KVNRXPathCI.getValue();
      }
      
      // Both members of a pair missing fails class loading. For example, with neither
      // birthTimeTransactionProperty nor birthTimeXpath set, the handler cannot load.
      if (this.birthTimeTransactionProperty == null) {
         if (this.birthTimeXpath == null) {
            throw new CodeSystemException ("Either birthTimeTransactionProperty or birthTimeXpath should not be NULL!");
         }
      }
      
      if (this.KVNRTransactionProperty == null) {
         if (this.KVNRXPath == null) {
            throw new CodeSystemException ("Either KVNRTransactionProperty or KVNRXPath should not be NULL!");
         }
      }
      
      // For name spaces...
      CodeItem namespacesCI        = handler().getCI("namespaces");
      if (namespacesCI != null) {
         this.namespaces = new Hashtable<String, String>();
         // Only CodeItem children count; each key becomes a prefix and each value its namespace
         // URI. A configured but childless namespaces item gives an empty map, which replaces the
         // defaults entirely.
         List<CodeObject> nsCIs = namespacesCI.getChilds().stream().filter(CodeItem.class::isInstance).collect(Collectors.toList());
         if (nsCIs != null) {
            nsCIs.forEach(
               x -> this.namespaces.put(x.getKey(), x.getValue())   
            );
         }
      } else {
         this.namespaces = DEFAULT_NAMESPACES;
      }
      
      // Built once here and reused by every execute call.
      this.xPathResolver     = new XPathResolver (new XMLNamespaceResolver (this.namespaces));
   }

   @Override
   public HandlerTerminationCondition execute (SusiSoapTransactionInstance trans) throws SException {
      try {
         // The envelope's root element, so configured XPaths are evaluated from the envelope root
         // rather than from the body.
         Node document = trans.data().soapRqMessage().getSOAPBody().getOwnerDocument().getDocumentElement();
         String birthTime = null;
         String kvnr = null;
         
         // ---- birthTime
         if (this.birthTimeTransactionProperty != null) {
            // The cached value is cast to String. A value of another type throws
            // ClassCastException, which ends up as NO_PATIENT_FOUND.
            birthTime = (String)trans.data().cachedObjects().get(this.birthTimeTransactionProperty);
         } else {
            birthTime = this.xPathResolver.resolveSingleValue(document, this.birthTimeXpath);
         }
         // ---- KVNR
         if (this.KVNRTransactionProperty != null) {
            kvnr = (String)trans.data().cachedObjects().get(this.KVNRTransactionProperty);
         } else {
            kvnr = this.xPathResolver.resolveSingleValue(document, this.KVNRXPath);
         }

         // A missing or duplicate Security header only logs a warning. The query then proceeds
         // with null assertions.
         Element[] assertions = null;
         try {
            assertions = HL7V3HandlerUtil.extractSAMLAssertions (trans.data().soapRqMessage());
         } catch (Exception e) {
            trans.stl().warn("Unable to extract the Assertion!", e);
         }
         
         PdqV3Consumer consumer = pdqClient.createConsumer (trans.stl(), assertions);
         // Set even when null, for example when the XPath matched nothing.
         consumer.setBirthTime(birthTime);
         
         // Without a KVNR the query searches by birth time alone.
         if (kvnr != null) {
            II patientId = IdentifierCreator.createIdentifier(KVNRDomain.domain(), kvnr);
            consumer.addId(patientId);
         }
         
         // There are three failure checks in order: no response, a negative acknowledgement, then
         // zero patients. Each message becomes the detail of NO_PATIENT_FOUND.
         PRPAIN201306UV02 response = consumer.findCandidatesQuerySend (consumer.findCandidatesQueryParse());
         if (response == null) {
            throw  new Exception ("No Result Returned from Server!");
         }
         if (!AcknowledgementExtractor.isSuccess(response)) {
            throw new Exception ("An Error returned from Server:"+AcknowledgementExtractor.extractErrorDetails(response));
         }
         if (FindCandidatesResponseExtractor.countPatient(response) == 0) {
            throw new Exception ("No Patient Found in the Server!");
         }
      } catch (Exception e) {
         // An SException passes through unchanged. Other exceptions are wrapped without being
         // attached as the cause.
         if (e instanceof SException) {
            throw (SException)e;
         } else {
            throw new SException (PATIENT_NOT_FOUND_EXCEPTION_INFO, e.getMessage(), handler().buildCfgHierarchyInfo());
         }
      }
      return HandlerTerminationCondition.CONTINUE;
   }
   
}
