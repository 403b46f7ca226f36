/*
 * Sends an eCH-0214 Request as a SOAP 1.1 POST and returns the unmarshalled Response. querySpid
 * builds a DOM envelope, marshals the request into its body, serializes and logs it, and posts it
 * with the optional TLS context. It then parses, logs and checks the reply before unmarshalling
 * the first body element. setEndpoint must come first; the logging handler writes only once given
 * a logger.
 */
package com.lanbelor.upi.client;

import ch.ech.xmlns.ech_0214._1.Request;
import ch.ech.xmlns.ech_0214._1.Response;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Client of the UPI SPID query web service: an eCH-0214 request in a SOAP 1.1 envelope. */
public class UPIConsumer {

	private static final String SOAP_11 = SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE;

	private URL endpoint;
	private SSLContext sslConfiguration;
	private final UPISoapLoggingHandler soapLoggingHandler = new UPISoapLoggingHandler();

	public void setEndpoint(URL endpoint) {
		this.endpoint = endpoint;
	}

	/** The TLS context of https endpoints (null: the JVM default). */
	public void setSSLConfiguration(SSLContext sslConfiguration) {
		this.sslConfiguration = sslConfiguration;
	}

	public UPISoapLoggingHandler getSoapLoggingHandler() {
		return soapLoggingHandler;
	}

	/** Sends the search and returns the UPI's answer; a SOAP fault or an HTTP error is thrown. */
	public Response querySpid(Request request) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed both to build the SOAP elements and for the
		// getElementsByTagNameNS lookups on the reply.
		dbf.setNamespaceAware(true);
		Document rq = dbf.newDocumentBuilder().newDocument();
		// appendChild returns the appended node, so the chain adds Envelope to the document and
		// Body to Envelope, and keeps Body.
		Element body = (Element) rq.appendChild(rq.createElementNS(SOAP_11, "soap:Envelope")).appendChild(rq.createElementNS(SOAP_11, "soap:Body"));
		// The marshaller appends the request element as a child of Body.
		MarshallerProvider.getUPIMarshaller(Request.class).marshal(request, body);
		byte[] bytes = serialize(rq);
		soapLoggingHandler.log("UPI request to " + endpoint, bytes);

		HttpURLConnection con = (HttpURLConnection) endpoint.openConnection();
		// The custom TLS context applies only to https connections; for http it is ignored.
		if (con instanceof HttpsURLConnection && sslConfiguration != null)
			((HttpsURLConnection) con).setSSLSocketFactory(sslConfiguration.getSocketFactory());
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		// SOAP 1.1 sends the action URI in double quotes.
		con.setRequestProperty("SOAPAction", "\"http://www.ech.ch/xmlns/eCH-0214/1/querySpid\"");
		try (OutputStream out = con.getOutputStream()) {
			out.write(bytes);
		}
		int status = con.getResponseCode();
		Document rsp;
		// Statuses of 400 and above are read from the error stream, which may hold a SOAP fault; a
		// null stream throws at once.
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			if (in == null)
				throw new Exception("UPI service " + endpoint + " answered HTTP " + status);
			rsp = dbf.newDocumentBuilder().parse(in);
		}
		soapLoggingHandler.log("UPI response (HTTP " + status + ")", serialize(rsp));
		// The namespace comes from the reply's own root, so Fault and Body are found whatever
		// envelope namespace the service uses.
		NodeList fault = rsp.getElementsByTagNameNS(rsp.getDocumentElement().getNamespaceURI(), "Fault");
		if (fault.getLength() > 0 || status != 200)
			throw new Exception("UPI service " + endpoint + " answered HTTP " + status + (fault.getLength() > 0 ? ": " + fault.item(0).getTextContent().trim() : ""));
		NodeList content = rsp.getElementsByTagNameNS(rsp.getDocumentElement().getNamespaceURI(), "Body");
		// Text and comment nodes before the payload are skipped; only the first element child of
		// Body is unmarshalled.
		for (Node n = content.getLength() > 0 ? content.item(0).getFirstChild() : null; n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return (Response) MarshallerProvider.getUPIUnmarshaller(Response.class).unmarshal(n);
		}
		throw new Exception("UPI service " + endpoint + " answered an empty SOAP body");
	}

	private static byte[] serialize(Document d) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(out));
		return out.toByteArray();
	}
}
