package com.lanbelor.upi.client;

import ch.ech.xmlns.ech_0214._1.Request;
import ch.ech.xmlns.ech_0214._1.Response;

import com.lanbelor.susi.http.SusiHttpTransactionData.SusiHttpSoapVersion;
import com.lanbelor.susi.soap.SoapPoster;
import com.lanbelor.susi.soap.SusiSoapTransactionData;

import java.io.ByteArrayOutputStream;
import java.net.URL;

import javax.net.ssl.SSLContext;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Node;

/** Client of the UPI SPID query web service: an eCH-0214 request in a SOAP 1.1 envelope. */
public class UPIConsumer {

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
		SOAPMessage rq = SusiSoapTransactionData.messageFactory(SusiHttpSoapVersion.SOAP1_1).createMessage();
		MarshallerProvider.getUPIMarshaller(Request.class).marshal(request, rq.getSOAPBody());
		soapLoggingHandler.log("UPI request to " + endpoint, serialize(rq));
		// no time limits (0), as the UPI call had none
		SOAPMessage rsp = SoapPoster.post(endpoint, rq, SusiHttpSoapVersion.SOAP1_1, "http://www.ech.ch/xmlns/eCH-0214/1/querySpid", 0, 0,
				sslConfiguration);
		if (rsp == null)
			throw new Exception("UPI service " + endpoint + " answered an empty SOAP body");
		soapLoggingHandler.log("UPI response", serialize(rsp));
		SOAPBody body = rsp.getSOAPBody();
		if (body.hasFault())
			throw new Exception("UPI service " + endpoint + " answered a fault: " + body.getFault().getFaultString());
		for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return (Response) MarshallerProvider.getUPIUnmarshaller(Response.class).unmarshal(n);
		}
		throw new Exception("UPI service " + endpoint + " answered an empty SOAP body");
	}

	private static byte[] serialize(SOAPMessage m) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.writeTo(out);
		return out.toByteArray();
	}
}
