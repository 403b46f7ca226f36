/*
 * Stand-in for the maker's service framework ("susi"): resolves a value of a transaction from the
 * configuration (element SusiValuesResolver): attribute property names a transaction cache entry
 * (cachedObjects); else attribute xpath is evaluated on the SOAP request envelope, with the prefixes
 * env (SOAP 1.2), soap (SOAP 1.1), wsa, wsse, saml2 and hl7v3.
 */
package com.lanbelor.susi.core.resolver;

import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xml.xpath.XMLNamespaceResolver;
import com.lanbelor.xml.xpath.XPathResolver;

public class SusiValuesResolver<X> extends ValueResolverBase<X> {
	private static final long serialVersionUID = 1L;

	private static final XPathResolver XPATH = new XPathResolver(namespaces());

	private static XMLNamespaceResolver namespaces() {
		XMLNamespaceResolver ns = new XMLNamespaceResolver();
		ns.put("env", "http://www.w3.org/2003/05/soap-envelope");
		ns.put("soap", "http://schemas.xmlsoap.org/soap/envelope/");
		ns.put("wsa", SusiSoapTransactionData.WSA_NS);
		ns.put("wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
		ns.put("saml2", "urn:oasis:names:tc:SAML:2.0:assertion");
		ns.put("hl7v3", "urn:hl7-org:v3");
		return ns;
	}

	@Override
	public String resolveValue(SusiTransactionData data, X context, STL stl) throws Exception {
		String property = getAttrVal("property");
		if (property != null) {
			Object value = data.cachedObjects().get(property);
			return value == null ? null : value.toString();
		}
		String xpath = getAttrVal("xpath");
		if (xpath == null || !(data instanceof SusiSoapTransactionData)) {
			return null;
		}
		String value = XPATH.resolveSingleValue(((SusiSoapTransactionData) data).soapRqMessage().getSOAPPart().getDocumentElement(), xpath);
		return value == null || value.isEmpty() ? null : value;
	}
}
