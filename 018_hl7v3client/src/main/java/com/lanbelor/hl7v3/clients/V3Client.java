package com.lanbelor.hl7v3.clients;

import java.net.URL;

import javax.net.ssl.SSLContext;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.hl7v3.messages.creators.AbstractMessageCreator;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.susi.http.SusiHttpTransactionData.SusiHttpSoapVersion;
import com.lanbelor.susi.soap.SoapPoster;

/**
 * Base of the HL7 v3 SOAP clients: sends a message as SOAP 1.2 with the WS-Addressing headers
 * Action, MessageID and To (and the SAML assertions, if any, in wsse:Security) to the endpoint and
 * returns the HL7 v3 answer of the response body. The messages it builds carry the configured
 * sender and receiver.
 * @param <RQ> the query the client sends
 * @param <RSP> the answer to that query
 */
public abstract class V3Client<RQ extends Message, RSP extends Message> {
	public static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	private final SoapLoggingHandler soapLoggingHandler = new SoapLoggingHandler();
	private URL endpoint;
	/** SAML assertions sent in wsse:Security (null: none). */
	protected Element[] assertion;
	private II sendingDevice, senderOrganization, receiverDevice, receiverOrganization;
	/** The TLS context for an https endpoint (null: the JVM's default). */
	protected SSLContext sslConfiguration;

	public void setEndpoint(WSE endpoint) {
		this.endpoint = endpoint.URL();
	}

	public URL getEndpoint() {
		return endpoint;
	}

	/** SAML assertions sent in wsse:Security; null or empty: no Security header. */
	public void setAssertion(Element[] assertion) {
		this.assertion = assertion;
	}

	public void setSender(II device, II organization) {
		this.sendingDevice = device;
		this.senderOrganization = organization;
	}

	public void setReceiver(II device, II organization) {
		this.receiverDevice = device;
		this.receiverOrganization = organization;
	}

	public SoapLoggingHandler getSoapLoggingHandler() {
		return soapLoggingHandler;
	}

	/** Sets the configured sender and receiver on a message being built; a device not configured has an id of nullFlavor NI. */
	protected void address(AbstractMessageCreator<?> creator) {
		creator.setSender(orNoInformation(sendingDevice), senderOrganization);
		creator.addReceiver(orNoInformation(receiverDevice), receiverOrganization);
	}

	/** The id, or for null one of nullFlavor NI (where the schema wants an id). */
	protected static II orNoInformation(II id) {
		if (id != null)
			return id;
		II ret = new II();
		ret.getNullFlavor().add("NI");
		return ret;
	}

	/** Sends the message with the given action; throws on a SOAP fault or an answer of another type. */
	protected <T> T send(Message rq, String action, Class<T> rspType) throws Exception {
		if (endpoint == null)
			throw new IllegalStateException("no endpoint set");
		SOAPMessage soap = new SoapMessageCreator(null).createSoap(new SoapParameter(new SoapEndpoint(endpoint.toExternalForm(),
				SOAPConstants.SOAP_1_2_PROTOCOL), action, null, null, null, null), MessageMarshaller.toDocument(rq));
		if (assertion != null && assertion.length > 0) {
			SOAPElement security = soap.getSOAPHeader().addHeaderElement(new QName(WSSE_NS, "Security", "wsse"));
			for (Element a : assertion)
				security.appendChild(security.getOwnerDocument().importNode(a, true));
			soap.saveChanges();
		}
		soapLoggingHandler.log(soap, true);
		SOAPMessage rsp = SoapPoster.post(endpoint, soap, SusiHttpSoapVersion.SOAP1_2, action, null, null, sslConfiguration);
		if (rsp == null)
			throw new Exception("No answer from " + endpoint);
		soapLoggingHandler.log(rsp, false);
		if (rsp.getSOAPBody().hasFault())
			throw new Exception("SOAP fault from " + endpoint + ": " + rsp.getSOAPBody().getFault().getFaultString());
		return rspType.cast(MessageUnmarshaller.unmarshall(bodyRoot(rsp)));
	}

	static Element bodyRoot(SOAPMessage msg) throws Exception {
		for (Node n = msg.getSOAPBody().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				return (Element) n;
		}
		return null;
	}
}
