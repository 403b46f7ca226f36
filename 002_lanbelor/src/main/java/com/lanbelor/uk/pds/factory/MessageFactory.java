/*
 * Builds the SOAP requests for three PDS lookups. Each public method has its request class render
 * the ITK payload as XML text, and wrap parses that text and places it inside a new envelope. The
 * envelope header gets addressing and security elements, and the body gets a distribution
 * envelope. The To, From, UsernameToken, auditIdentity and senderAddress parts appear only when
 * their endpoint or attribute is non-null. One generated payload id ties the manifest item to the
 * payload element.
 */
package com.lanbelor.uk.pds.factory;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.uk.pds.messages.GetNhsNumberRequest;
import com.lanbelor.uk.pds.messages.GetPatientDetailsByNhsNumberRequest;
import com.lanbelor.uk.pds.messages.VerifyNhsNumberRequest;
import com.lanbelor.uk.pds.utilities.DocumentUtilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Wraps each PDS ITK payload for the Spine Mini Services web service: a SOAP 1.1 envelope whose header
 * carries WS-Addressing (MessageID, Action, To, From) and WS-Security (timestamp, username token), and
 * whose body holds the ITK distribution envelope with the payload. Sender values come from the SpinePDS
 * configuration node (attributes fromAddress, username, auditIdentity, senderAddress; its SpinePDS
 * endpoint is the To address).
 */
public class MessageFactory {

	static final String WSA = "http://www.w3.org/2005/08/addressing";
	static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	static final String ITK = "urn:nhs-itk:ns:201005";
	/**
	 * Prefix of every action. For "verifyNHSNumber-v1-0" the action is
	 * urn:nhs-itk:services:201005:verifyNHSNumber-v1-0, and that string is sent as the SOAPAction
	 * MIME header, as wsa:Action and as the ITK header's service.
	 */
	static final String SERVICE = "urn:nhs-itk:services:201005:";

	public SOAPMessage getPatientDetailsByNhsNumber(String nhs, String given, String fam, String gender, String dob,
			String postcode, SusiResource spinePdsCfg, STL stl) throws Exception {
		return wrap("getPatientDetailsByNHSNumber-v1-0",
				new GetPatientDetailsByNhsNumberRequest().createMessage(nhs, given, fam, gender, dob, postcode, stl), spinePdsCfg, stl);
	}

	public SOAPMessage verifyNhsNumber(String nhs, String given, String fam, String gender, String dob,
			String postcode, SusiResource spinePdsCfg, STL stl) throws Exception {
		return wrap("verifyNHSNumber-v1-0",
				new VerifyNhsNumberRequest().createMessage(nhs, given, fam, gender, dob, postcode, stl), spinePdsCfg, stl);
	}

	/**
	 * There is no NHS number argument, because this lookup returns the number.
	 */
	public SOAPMessage getNhsNumberUsingDemographics(String given, String fam, String gender, String dob,
			String postcode, SusiResource spinePdsCfg, STL stl) throws Exception {
		return wrap("getNHSNumber-v1-0",
				new GetNhsNumberRequest().createMessage(given, fam, gender, dob, postcode, stl), spinePdsCfg, stl);
	}

	private SOAPMessage wrap(String service, String payloadXml, SusiResource cfg, STL stl) throws Exception {
		String action = SERVICE + service;
		SOAPMessage msg = javax.xml.soap.MessageFactory.newInstance().createMessage();
		SOAPEnvelope env = msg.getSOAPPart().getEnvelope();
		// These prefixes are declared on the envelope, so later addChildElement calls can use
		// "wsa" and "itk" alone. Security and Timestamp pass their URIs because wsse and wsu are
		// not declared here.
		env.addNamespaceDeclaration("wsa", WSA);
		env.addNamespaceDeclaration("itk", ITK);
		msg.getMimeHeaders().setHeader("SOAPAction", action);

		SOAPHeader header = msg.getSOAPHeader();
		// A fresh random id on every call, uppercased, with a "uuid:" prefix.
		header.addChildElement("MessageID", "wsa").addTextNode("uuid:" + UUID.randomUUID().toString().toUpperCase());
		header.addChildElement("Action", "wsa").addTextNode(action);
		// If SpinePDS does not resolve, the To element is left out and no error is raised.
		WSE to = cfg.filter().resolveHierarchical("SpinePDS");
		if (to != null) {
			header.addChildElement("To", "wsa").addTextNode(to.url());
		}
		if (cfg.getAttrVal("fromAddress") != null) {
			header.addChildElement("From", "wsa").addChildElement("Address", "wsa").addTextNode(cfg.getAttrVal("fromAddress"));
		}
		SOAPElement security = header.addChildElement("Security", "wsse", WSSE);
		SOAPElement timestamp = security.addChildElement("Timestamp", "wsu", WSU);
		// The format is built on each call because SimpleDateFormat is not thread-safe. It is set
		// to UTC so that the literal 'Z' is correct.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		timestamp.addChildElement("Created", "wsu").addTextNode(utc.format(new Date(now)));
		// Expires is 300000 ms after Created, which is five minutes. For example, Created
		// 10:00:00Z gives Expires 10:05:00Z.
		timestamp.addChildElement("Expires", "wsu").addTextNode(utc.format(new Date(now + 300000)));
		if (cfg.getAttrVal("username") != null) {
			security.addChildElement("UsernameToken", "wsse").addChildElement("Username", "wsse").addTextNode(cfg.getAttrVal("username"));
		}

		// If the payload is malformed, the parse throws here and no message is returned, even
		// though the header is already built.
		Document payloadDoc = DocumentUtilities.string2Document(payloadXml);
		// Uses "uuid_" rather than the "uuid:" of MessageID. The same value is written to both
		// manifestitem id and payload id.
		String payloadId = "uuid_" + UUID.randomUUID().toString().toUpperCase();
		SOAPBody body = msg.getSOAPBody();
		SOAPElement de = body.addChildElement("DistributionEnvelope", "itk");
		SOAPElement itkHeader = de.addChildElement("header", "itk");
		itkHeader.setAttribute("service", action);
		// A third UUID, independent of the MessageID and the payload id.
		itkHeader.setAttribute("trackingid", UUID.randomUUID().toString().toUpperCase());
		if (cfg.getAttrVal("auditIdentity") != null) {
			itkHeader.addChildElement("auditIdentity", "itk").addChildElement("id", "itk").setAttribute("uri", cfg.getAttrVal("auditIdentity"));
		}
		SOAPElement manifest = itkHeader.addChildElement("manifest", "itk");
		manifest.setAttribute("count", "1");
		SOAPElement item = manifest.addChildElement("manifestitem", "itk");
		item.setAttribute("id", payloadId);
		item.setAttribute("mimetype", "text/xml");
		// Uses the root's local name without prefix or namespace; a root written as <hl7:Foo>
		// gives urn:hl7-org:v3_Foo. The parse is namespace-aware, so getLocalName is not null.
		item.setAttribute("profileid", "urn:hl7-org:v3_" + payloadDoc.getDocumentElement().getLocalName());
		if (cfg.getAttrVal("senderAddress") != null) {
			itkHeader.addChildElement("senderAddress", "itk").setAttribute("uri", cfg.getAttrVal("senderAddress"));
		}
		SOAPElement payloads = de.addChildElement("payloads", "itk");
		payloads.setAttribute("count", "1");
		SOAPElement payload = payloads.addChildElement("payload", "itk");
		payload.setAttribute("id", payloadId);
		// The payload belongs to another document, so it must be imported before it is appended;
		// appending it directly would raise WRONG_DOCUMENT_ERR.
		Element imported = (Element) msg.getSOAPPart().importNode(payloadDoc.getDocumentElement(), true);
		payload.appendChild(imported);
		// Commits the headers and content before the message is returned.
		msg.saveChanges();
		stl.debug("built " + service + " request " + payloadId);
		return msg;
	}
}
