package com.lanbelor.fq.review.client;

import com.lanbelor.susi.http.SusiHttpTransactionData.SusiHttpSoapVersion;
import com.lanbelor.susi.soap.SoapPoster;
import com.lanbelor.susi.soap.SusiSoapTransactionData;

import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Client of the forward-queue review web service (SOAP 1.1). */
public class FQReviewConsumer {

	public static final String NS = "urn:lanbelor:fq:review";

	private static JAXBContext context;

	private static synchronized JAXBContext context() throws JAXBException {
		if (context == null)
			context = JAXBContext.newInstance(ReviewHolder.class);
		return context;
	}

	/** Stores the review with the service and returns the primary key the service gave it. */
	public static int insertReviewForPk(String endpointUrl, ReviewHolder review) throws Exception {
		SOAPMessage rq = SusiSoapTransactionData.messageFactory(SusiHttpSoapVersion.SOAP1_1).createMessage();
		SOAPBody body = rq.getSOAPBody();
		Element op = (Element) body.appendChild(body.getOwnerDocument().createElementNS(NS, "insertReviewForPk"));
		context().createMarshaller().marshal(review, op);

		// no time limits (0), as the review call had none
		SOAPMessage rsp = SoapPoster.post(new URL(endpointUrl), rq, SusiHttpSoapVersion.SOAP1_1, NS + ":insertReviewForPk", 0, 0);
		SOAPBody answer = rsp == null ? null : rsp.getSOAPBody();
		NodeList pk = answer == null ? null : answer.getElementsByTagNameNS(NS, "pk");
		if (pk == null || pk.getLength() != 1) {
			throw new Exception("FQ review service " + endpointUrl + " answered: "
					+ (answer != null && answer.hasFault() ? answer.getFault().getFaultString() : "no pk"));
		}
		return Integer.parseInt(pk.item(0).getTextContent().trim());
	}
}
