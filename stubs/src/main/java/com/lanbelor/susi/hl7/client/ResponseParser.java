/*
 * Stand-in for the maker's HL7 v3 client support ("susi"): judges the HL7 v3 answer in a
 * transaction's response. It is accepted when it has an acknowledgement and every acknowledgement
 * typeCode is AA or CA, and a queryAck, if present, answers OK or NF. A rejected answer is logged;
 * with a TreatExceptionAs it is also recorded as error (or partial error) of the transaction. An
 * answer a client received may also be given as HL7 v3 JAXB object (e.g. MCCI_IN000002UV01).
 */
package com.lanbelor.susi.hl7.client;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.susi.security.handler.ForwardSoapToWse.TreatExceptionAs;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ResponseParser {
	private static final String HL7 = "urn:hl7-org:v3";

	private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

	private ResponseParser() {
	}

	public static boolean parseResponse(SusiSoapTransactionInstance trans) throws SException {
		return parseResponse(trans, (TreatExceptionAs) null);
	}

	public static boolean parseResponse(SusiSoapTransactionInstance trans, TreatExceptionAs treatExceptionAs) throws SException {
		Element root;
		try {
			root = trans.data().soapRspBodyRootElem();
		} catch (Exception e) {
			throw new SException(SExceptionInfoHl7V3Server.UnableToParseHL7V3Rsp, e.toString(), location(trans), e);
		}
		return parse(root, trans, treatExceptionAs);
	}

	/** The same for an answer given as HL7 v3 JAXB root element object. */
	public static boolean parseResponse(Object response, SusiSoapTransactionInstance trans) throws SException {
		Element root;
		try {
			JAXBContext ctx = CONTEXTS.computeIfAbsent(response.getClass(), c -> {
				try {
					return JAXBContext.newInstance(c);
				} catch (JAXBException e) {
					throw new IllegalStateException(e);
				}
			});
			DOMResult result = new DOMResult();
			ctx.createMarshaller().marshal(response, result);
			root = ((Document) result.getNode()).getDocumentElement();
		} catch (Exception e) {
			throw new SException(SExceptionInfoHl7V3Server.UnableToParseHL7V3Rsp, e.toString(), location(trans), e);
		}
		return parse(root, trans, null);
	}

	private static boolean parse(Element root, SusiSoapTransactionInstance trans, TreatExceptionAs treatExceptionAs) {
		String error = root == null ? "no HL7 v3 response" : judge(root);
		if (error == null) {
			return true;
		}
		trans.stl().error("HL7 v3 response not accepted: " + error);
		if (treatExceptionAs != null) {
			SException e = new SException(SExceptionInfoHl7V3Server.V3ProcessingFailed, error, location(trans));
			(treatExceptionAs == TreatExceptionAs.PARTIAL_ERROR ? trans.partialExceptions() : trans.exceptions()).add(e);
		}
		return false;
	}

	private static String location(SusiSoapTransactionInstance trans) {
		return trans.actHandlerExecuted() != null ? trans.actHandlerExecuted().buildCfgHierarchyInfo() : trans.service().buildCfgHierarchyInfo();
	}

	/** null when accepted, else what is wrong. */
	private static String judge(Element root) {
		List<String> codes = new ArrayList<>();
		List<String> details = new ArrayList<>();
		boolean ok = true;
		for (Element ack : children(root, "acknowledgement")) {
			String code = attr(children(ack, "typeCode"), "code");
			codes.add(code);
			ok &= "AA".equals(code) || "CA".equals(code);
			for (Element d : children(ack, "acknowledgementDetail")) {
				List<Element> text = children(d, "text");
				details.add(attr(children(d, "code"), "code") + (text.isEmpty() ? "" : " " + text.get(0).getTextContent().trim()));
			}
		}
		if (codes.isEmpty()) {
			return "no acknowledgement in " + root.getLocalName();
		}
		for (Element cap : children(root, "controlActProcess")) {
			for (Element qa : children(cap, "queryAck")) {
				String qr = attr(children(qa, "queryResponseCode"), "code");
				codes.add("queryResponseCode " + qr);
				ok &= "OK".equals(qr) || "NF".equals(qr);
			}
		}
		return ok ? null : root.getLocalName() + " " + codes + (details.isEmpty() ? "" : " " + details);
	}

	private static List<Element> children(Element e, String name) {
		List<Element> l = new ArrayList<>();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getLocalName()) && HL7.equals(n.getNamespaceURI())) {
				l.add((Element) n);
			}
		}
		return l;
	}

	private static String attr(List<Element> l, String name) {
		return l.isEmpty() ? null : l.get(0).getAttribute(name);
	}
}
