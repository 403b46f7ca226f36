package com.lanbelor.hl7v3.messages.creators;

import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.holders.AcknowledgementDetailHolder;
import com.lanbelor.hl7v3.ws.interfaces.Message;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the answer to an HL7 v3 request: PIX feeds (PRPA_IN201301/02/03/04UV02) get an
 * MCCI_IN000002UV01, a PDQ or XCPD query (PRPA_IN201305UV02) a PRPA_IN201306UV02 and a PIX query
 * (PRPA_IN201309UV02) a PRPA_IN201310UV02. The answer has a new id and creation time, sender and
 * receiver of the request swapped, and an acknowledgement of the request id: AA, or AE when an error
 * detail is given; a query answer also has a queryAck (OK, or AE) echoing the queryId and the query.
 */
public final class ResponseMessageCreator {
	private static final String HL7 = "urn:hl7-org:v3";

	private ResponseMessageCreator() {
	}

	/** Success (errorText null) or error answer with the text as detail. */
	public static Message createResponseMessage(Message rq, String errorText) throws Exception {
		return createResponseMessage(rq, errorText == null ? Collections.<AcknowledgementDetailHolder>emptyList()
				: Collections.singletonList(new AcknowledgementDetailHolder(null, AcknowledgementDetailType.E, null, errorText)));
	}

	/** Error answer with one detail. */
	public static Message createResponseMessage(Message rq, String errorText, CE code, String location) throws Exception {
		return createResponseMessage(rq, Collections.singletonList(new AcknowledgementDetailHolder(code, AcknowledgementDetailType.E, location, errorText)));
	}

	/** Answer with the details; it is an error answer when one of them is of type E. */
	public static Message createResponseMessage(Message rq, List<AcknowledgementDetailHolder> details) throws Exception {
		Element rqRoot = MessageMarshaller.toDocument(rq).getDocumentElement();
		String rqName = rqRoot.getLocalName();
		String rspName;
		if (rqName.matches("PRPA_IN20130[1234]UV02")) {
			rspName = "MCCI_IN000002UV01";
		} else if (rqName.equals("PRPA_IN201305UV02")) {
			rspName = "PRPA_IN201306UV02";
		} else if (rqName.equals("PRPA_IN201309UV02")) {
			rspName = "PRPA_IN201310UV02";
		} else {
			throw new IllegalArgumentException("no response defined for " + rqName);
		}
		boolean error = details.stream().anyMatch(d -> d.getDetailTypeCode() == AcknowledgementDetailType.E);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		Element rsp = doc.createElementNS(HL7, rspName);
		doc.appendChild(rsp);
		rsp.setAttribute("ITSVersion", "XML_1.0");
		add(rsp, "id", "root", UUID.randomUUID().toString());
		add(rsp, "creationTime", "value", CommandUtils.currentHL7Time());
		add(rsp, "interactionId", "root", AbstractMessageCreator.INTERACTION_ID_ROOT, "extension", rspName);
		Element pc = child(rqRoot, "processingCode");
		add(rsp, "processingCode", "code", pc != null ? pc.getAttribute("code") : "P");
		add(rsp, "processingModeCode", "code", "T");
		add(rsp, "acceptAckCode", "code", "NE");
		Element rqReceiver = child(rqRoot, "receiver");
		Element rqSender = child(rqRoot, "sender");
		party(rsp, "receiver", "RCV", rqSender);
		party(rsp, "sender", "SND", rqReceiver);

		Element ack = add(rsp, "acknowledgement");
		add(ack, "typeCode", "code", error ? "AE" : "AA");
		Element target = add(ack, "targetMessage");
		Element rqId = child(rqRoot, "id");
		if (rqId != null) {
			target.appendChild(doc.importNode(rqId, true));
		}
		for (AcknowledgementDetailHolder d : details) {
			Element ad = add(ack, "acknowledgementDetail", "typeCode", d.getDetailTypeCode().value());
			if (d.getDetailCode() != null) {
				Element c = add(ad, "code", "code", d.getDetailCode().getCode());
				if (d.getDetailCode().getCodeSystem() != null) {
					c.setAttribute("codeSystem", d.getDetailCode().getCodeSystem());
				}
			}
			if (d.getText() != null) {
				add(ad, "text").setTextContent(d.getText());
			}
			if (d.getLocation() != null) {
				add(ad, "location").setTextContent(d.getLocation());
			}
		}

		if (!rspName.startsWith("MCCI")) {
			Element rqCap = child(rqRoot, "controlActProcess");
			Element qbp = rqCap == null ? null : child(rqCap, "queryByParameter");
			Element cap = add(rsp, "controlActProcess", "classCode", "CACT", "moodCode", "EVN");
			add(cap, "code", "code", rspName.equals("PRPA_IN201306UV02") ? "PRPA_TE201306UV02" : "PRPA_TE201310UV02",
					"codeSystem", AbstractMessageCreator.INTERACTION_ID_ROOT);
			Element qa = add(cap, "queryAck");
			Element qid = qbp == null ? null : child(qbp, "queryId");
			if (qid != null) {
				qa.appendChild(doc.importNode(qid, true));
			}
			add(qa, "queryResponseCode", "code", error ? "AE" : "OK");
			add(qa, "resultTotalQuantity", "value", "0");
			add(qa, "resultCurrentQuantity", "value", "0");
			add(qa, "resultRemainingQuantity", "value", "0");
			if (qbp != null) {
				cap.appendChild(doc.importNode(qbp, true));
			}
		}
		return MessageUnmarshaller.unmarshall(rsp);
	}

	/** A receiver or sender with the device of the request's other party. */
	private static void party(Element rsp, String name, String typeCode, Element rqParty) {
		Element p = add(rsp, name, "typeCode", typeCode);
		Element dev = rqParty == null ? null : child(rqParty, "device");
		if (dev != null) {
			p.appendChild(rsp.getOwnerDocument().importNode(dev, true));
		} else {
			add(add(p, "device", "classCode", "DEV", "determinerCode", "INSTANCE"), "id", "nullFlavor", "UNK");
		}
	}

	private static Element add(Element parent, String name, String... attrs) {
		Element e = parent.getOwnerDocument().createElementNS(HL7, name);
		for (int i = 0; i + 1 < attrs.length; i += 2) {
			e.setAttribute(attrs[i], attrs[i + 1]);
		}
		parent.appendChild(e);
		return e;
	}

	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getLocalName())) {
				return (Element) n;
			}
		}
		return null;
	}
}
