/*
 * Static helpers that pull SAML 2.0 assertions out of a SOAP message's WS-Security header and pick
 * one II identifier by its root domain. Both report problems as plain Exceptions, controlled by
 * boolean flags.
 */
package com.lanbelor.hl7.v3.handler;

import com.lanbelor.hl7v3.ws.common.II;

import java.util.List;
import java.util.stream.Collectors;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HL7V3HandlerUtil {
   public static final String WSSE10_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
   public static final String SAML2_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
   
   /**
    * Strict variant: it throws when no Security header exists or when more than one does.
    */
   public static Element[] extractSAMLAssertions (SOAPMessage soap) throws Exception {
      return extractSAMLAssertions (soap, true, true);
   }
   
   /**
    * Returns null when soap or its header is null, or when no Security header exists and
    * errorIfNotFound is false. With several headers and errorIfMoreThanOne false, only the first
    * header is searched. A header without assertions yields an empty array, not null.
    */
   public static Element[] extractSAMLAssertions (SOAPMessage soap, boolean errorIfMoreThanOne, boolean errorIfNotFound) throws Exception {
      Element[] ret = null;
      if ((soap != null) && (soap.getSOAPHeader() != null)) {
         NodeList securityHeader = soap.getSOAPHeader().getElementsByTagNameNS(WSSE10_NS, "Security");
         int count = securityHeader.getLength();
         if (count == 0) {
            if (errorIfNotFound) { throw new Exception ("No Securiy Header Found!"); }
         } else {
            if (count > 1) { if (errorIfMoreThanOne) { throw new Exception ("More than one Security Header Found!"); } }
            Element secHeader = (Element)securityHeader.item(0);
            NodeList assertionElements = secHeader.getElementsByTagNameNS(SAML2_NS, "Assertion");
            if (assertionElements != null) {
               int assertionCount = assertionElements.getLength();
               ret = new Element[assertionCount];
               for (int i=0; i<assertionCount; i++) {
                  ret[i] = (Element)assertionElements.item(i);
               }
            }
         }
      }
      return ret;
   }
   
   /**
    * Keeps the ids whose root equals domain. With several matches and errorIfManyFound false, the
    * first one wins. A first match with a null extension counts as not found. Null ids or a null
    * domain also give null, or the "has NO label" exception when errorIfNotFound is set.
    */
   public static II extractId (List<? extends II> ids, String domain, String label, boolean errorIfNotFound, boolean errorIfManyFound) throws Exception {
      II ret = null;
      if ((ids != null) && (domain != null)) {
         List<II> foundIds = ids.stream().filter(ii -> domain.equals(ii.getRoot())).collect(Collectors.toList());
         if ((foundIds != null) && (foundIds.size() > 0)) {
            if (errorIfManyFound) { if (foundIds.size() > 1) { throw new Exception ("The Patient Has More Than ONE "+label+"!"); } }
            if (foundIds.get(0).getExtension() != null) { ret = foundIds.get(0); }
         }
      }
      if (errorIfNotFound) { if (ret == null) { throw new Exception ("The Patient Has NO "+label+"!"); } }
      return ret;
   }
}
