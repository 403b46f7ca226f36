/*
 * Reads a SAML assertion from the SOAP request header. When the assertion carries a patient id, it
 * is parsed into an II and cached for later handlers, together with the generic home community id.
 * classLoaded must run before preExecute, because it resolves the AVNR domain, reads the two
 * configurable XPaths and builds the resolver. Subclasses use avnrDomain and extractValue.
 */
package com.lanbelor.hl7.v3.handler.aok.community;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.hl7.v3.handler.HL7RqRspHandler;
import com.lanbelor.hl7.v3.handler.aok.XPathConstants;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.susi.hl7.client.IIResource;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.xml.xpath.XMLNamespaceResolver;
import com.lanbelor.xml.xpath.XPathResolver;

import java.util.function.Function;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Node;

public class AOKCommonHandler extends HL7RqRspHandler {

	/**
	 * A single shared prefix map, filled once when the class loads; its prefixes are the ones used
	 * by the XPathConstants expressions.
	 */
	private static XMLNamespaceResolver namespaceResolver = new XMLNamespaceResolver();
	static {
		namespaceResolver.put("env", "http://www.w3.org/2003/05/soap-envelope");
		namespaceResolver.put("saml2", "urn:oasis:names:tc:SAML:2.0:assertion");
		namespaceResolver.put("wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
		namespaceResolver.put("hl7v3", "urn:hl7-org:v3");
	}

	/**
	 * Cache keys shared with other handlers; PDQQueryAOKHandler reads the selected patient to
	 * filter its responses.
	 */
	public static final String CACHED_KEY_SELECTED_PATIENT = "selectedPatient";
	public static final String CACHED_KEY_SELECTED_PATIENT_COMMUNITY = "selectedPatientCommunity";
	protected String patientIdXPath;
	protected String genericHciXPath;
	protected IIResource mpiDeviceId;
	protected Domain avnrDomain;

	protected XPathResolver xpathResolver;

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();

		// Loading fails when the configured AVNR resource has no domain value, so later handlers
		// can rely on avnrDomain.domain() being set.
		this.avnrDomain = (Domain) handler().filter().resource("AVNR");

		if (avnrDomain.domain() == null)
			throw new CodeSystemException("No AVNR domain provided!");

		// Both XPaths can be overridden in configuration, and the XPathConstants values serve as
		// defaults.
		this.genericHciXPath = handler().getCPText("genericAssertionHciXPath", XPathConstants.GENERIC_ASSERTION_HOME_COMMUNITY_ID_XPATH);
		this.patientIdXPath = handler().getCPText("assertionPatientXPath", XPathConstants.PATIENT_ASSERTION_PATIENT_ID_XPATH);

		this.xpathResolver = new XPathResolver(namespaceResolver);
	}

	@Override
	public void preExecute(SusiSoapTransactionInstance trans) throws SException {
		super.preExecute(trans);

		String PID;
		String GHCI;
		try {
			Node document;
			// The expressions are absolute from /env:Envelope, so they are evaluated against the
			// root element of the whole request document.
			document = trans.data().soapRqMessage().getSOAPBody().getOwnerDocument().getDocumentElement();

			PID = xpathResolver.resolveSingleValue(document, patientIdXPath);
			GHCI = xpathResolver.resolveSingleValue(document, genericHciXPath);
		} catch (Exception e) {
			throw new SException(SExceptionInfoHl7V3Server.V3ProcessingFailed, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
		}

		/*
		 * Process PID if available
		 */
		if (PID != null && PID.trim().length() > 0) {
			// The block runs only for a non-blank patient id. A blank or absent id leaves the
			// cache untouched, and the home community id is then not cached either.
			String root = null;
			String extension = null;

			try {
				// Example: "12345^^^&amp;1.2.3&amp;ISO" unescapes to "12345^^^&1.2.3&ISO".
				// Splitting on ^ gives ["12345","","","&1.2.3&ISO"], so extension is "12345", and
				// splitting the fourth part on & gives root "1.2.3". With fewer parts, the index
				// error is swallowed and root stays null.
				String[] components = StringEscapeUtils.unescapeHtml4(PID).split("\\^");
				extension = components[0];
				root = components[3].split("&")[1];
			} catch (Exception e) {
			}

			if (extension == null)
				throw new SException(SExceptionInfoHl7V3Server.PatientIdentifierIsNull, "NULL Patient ID", handler().buildCfgHierarchyInfo(), null);
			if (root == null)
				throw new SException(SExceptionInfoHl7V3Server.PatientIdentifierDomainIsNull, "NULL Patient ID Domain", handler().buildCfgHierarchyInfo(), null);

			// GHCI is cached as resolved, which may be an empty string when the assertion has no
			// home community id.
			II patientId = IdentifierCreator.createIdentifier(root, extension);
			trans.data().cachedObjects().put(CACHED_KEY_SELECTED_PATIENT, patientId);
			trans.data().cachedObjects().put(CACHED_KEY_SELECTED_PATIENT_COMMUNITY, GHCI);
		}
	}

	/**
	 * Runs f and returns null if it throws, so a lookup through absent nested fields reads as a
	 * missing value rather than an error.
	 */
	protected static <T> String extractValue(Function<T, String> f, T p) {
		String ret = null;

		try {
			ret = f.apply(p);
		} catch (Exception e) {
			ret = null;
		}

		return ret;
	}

}
