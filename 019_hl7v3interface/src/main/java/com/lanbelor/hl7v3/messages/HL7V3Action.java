package com.lanbelor.hl7v3.messages;

import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The IHE HL7 v3 transactions by their SOAP action: PIX feed (ITI-44), PIX query (ITI-45), PDQ with
 * continuation and cancel (ITI-47) and XCPD (ITI-55).
 */
public enum HL7V3Action {
	PATIENT_INSERT("urn:hl7-org:v3:PRPA_IN201301UV02"),
	PATIENT_UPDATE("urn:hl7-org:v3:PRPA_IN201302UV02"),
	PATIENT_DELETE("urn:hl7-org:v3:PRPA_IN201303UV02"),
	PATIENT_MERGE("urn:hl7-org:v3:PRPA_IN201304UV02"),
	PIX_QUERY("urn:hl7-org:v3:PRPA_IN201309UV02"),
	PDQ_QUERY("urn:hl7-org:v3:PRPA_IN201305UV02"),
	PDQ_QUERY_Continue("urn:hl7-org:v3:QUQI_IN000003UV01_Continue"),
	PDQ_QUERY_Cancel("urn:hl7-org:v3:QUQI_IN000003UV01_Cancel"),
	XCPD_QUERY("urn:hl7-org:v3:PRPA_IN201305UV02:CrossGatewayPatientDiscovery");

	private static final String WSA_NS = "http://www.w3.org/2005/08/addressing";
	/** The answers of the queries, by their SOAP action. */
	private static final Map<String, HL7V3Action> ANSWERS = Map.of("urn:hl7-org:v3:PRPA_IN201306UV02", PDQ_QUERY,
			"urn:hl7-org:v3:PRPA_IN201306UV02:CrossGatewayPatientDiscovery", XCPD_QUERY,
			"urn:hl7-org:v3:PRPA_IN201310UV02", PIX_QUERY);

	public final String actionName;

	HL7V3Action(String actionName) {
		this.actionName = actionName;
	}

	/** The action with this SOAP action, or null. */
	public static HL7V3Action forName(String action) {
		for (HL7V3Action a : values()) {
			if (a.actionName.equals(action)) {
				return a;
			}
		}
		return null;
	}

	/**
	 * The action of the message's WS-Addressing Action header, else of its body root element; a query's answer
	 * gives the query's action; or null.
	 */
	public static HL7V3Action forSoapMessage(SOAPMessage msg) {
		try {
			return forSoapMessage0(msg);
		} catch (SOAPException e) {
			throw new IllegalStateException(e);
		}
	}

	private static HL7V3Action forSoapMessage0(SOAPMessage msg) throws SOAPException {
		if (msg.getSOAPHeader() != null) {
			NodeList nl = msg.getSOAPHeader().getElementsByTagNameNS(WSA_NS, "Action");
			if (nl.getLength() > 0) {
				return forRequestOrAnswer(nl.item(0).getTextContent().trim());
			}
		}
		Iterator<?> it = msg.getSOAPBody().getChildElements();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof Element) {
				return forRequestOrAnswer("urn:hl7-org:v3:" + ((Element) o).getLocalName());
			}
		}
		return null;
	}

	private static HL7V3Action forRequestOrAnswer(String action) {
		HL7V3Action a = forName(action);
		return a != null ? a : ANSWERS.get(action);
	}
}
