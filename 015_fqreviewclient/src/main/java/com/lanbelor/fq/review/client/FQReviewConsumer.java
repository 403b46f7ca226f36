/*
 * Sends one review as a hand-built SOAP 1.1 request: insertReviewForPk puts the review in a DOM
 * envelope with JAXB, serializes it, POSTs it over HttpURLConnection and reads the pk element of
 * the reply as the new key.
 */
package com.lanbelor.fq.review.client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Client of the forward-queue review web service (SOAP 1.1). */
public class FQReviewConsumer {

	public static final String NS = "urn:lanbelor:fq:review";
	private static final String SOAP_11 = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * Created once, on first use, under the class lock; JAXBContext is thread-safe, while a fresh
	 * marshaller is made for each call.
	 */
	private static JAXBContext context;

	private static synchronized JAXBContext context() throws JAXBException {
		if (context == null)
			context = JAXBContext.newInstance(ReviewHolder.class);
		return context;
	}

	/** Stores the review with the service and returns the primary key the service gave it. */
	public static int insertReviewForPk(String endpointUrl, ReviewHolder review) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document rq = dbf.newDocumentBuilder().newDocument();
		// appendChild returns the node it appended, so this chain creates Envelope, puts Body
		// inside it and keeps Body.
		Element body = (Element) rq.appendChild(rq.createElementNS(SOAP_11, "soap:Envelope")).appendChild(rq.createElementNS(SOAP_11, "soap:Body"));
		Element op = (Element) body.appendChild(rq.createElementNS(NS, "insertReviewForPk"));
		// The review becomes the child element of the operation element, in the NS namespace given
		// by ReviewHolder's root annotation.
		context().createMarshaller().marshal(review, op);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(rq), new StreamResult(bytes));

		HttpURLConnection con = (HttpURLConnection) new URL(endpointUrl).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		// SOAP 1.1 expects the SOAPAction header value in double quotes.
		con.setRequestProperty("SOAPAction", "\"" + NS + ":insertReviewForPk\"");
		try (OutputStream out = con.getOutputStream()) {
			out.write(bytes.toByteArray());
		}
		int status = con.getResponseCode();
		// HttpURLConnection throws from getInputStream on 4xx and 5xx statuses, so those replies,
		// such as a 500 carrying a SOAP fault, are read from the error stream.
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			Document rsp = dbf.newDocumentBuilder().parse(in);
			NodeList pk = rsp.getElementsByTagNameNS(NS, "pk");
			// Success needs status 200 and exactly one pk element; otherwise the faultstring text,
			// if there is one, goes into the exception.
			if (status != 200 || pk.getLength() != 1) {
				NodeList fault = rsp.getElementsByTagName("faultstring");
				throw new Exception("FQ review service " + endpointUrl + " answered " + status + ": "
						+ (fault.getLength() > 0 ? fault.item(0).getTextContent() : "no pk"));
			}
			return Integer.parseInt(pk.item(0).getTextContent().trim());
		}
	}
}
