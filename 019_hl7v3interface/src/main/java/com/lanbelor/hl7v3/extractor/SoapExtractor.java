package com.lanbelor.hl7v3.extractor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Element;

import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MFMIMT700701UV01ReplacementOf;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.interfaces.Acknowledgement;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.hl7v3.ws.interfaces.ResponseMessage;

/**
 * Reads the ids of the HL7 v3 message in a SOAP body (e.g. to index a transaction log).
 */
public class SoapExtractor {

	/**
	 * @return the message id and the ids of the messages it acknowledges, each as root or
	 *         root^extension
	 */
	public static List<String> extractMessageIds(SOAPBody body) throws SOAPException {
		List<II> ids = new ArrayList<>();
		Message msg = message(body);
		ids.add(msg.getId());
		if (msg instanceof ResponseMessage)
			for (Acknowledgement ack : ((ResponseMessage) msg).getAcknowledgement())
				if (ack.getTargetMessage() != null)
					ids.add(ack.getTargetMessage().getId());
		List<String> ret = new ArrayList<>();
		for (II id : ids)
			if (id != null)
				ret.add(id.getRoot() + (id.getExtension() != null ? "^" + id.getExtension() : ""));
		return ret;
	}

	/**
	 * @return the ids of the (first) patient of the message, with its ids in other domains
	 */
	public static List<II> extractPatientGroupedIds(SOAPBody body) throws SOAPException {
		return PatientExtractor.extractGroupedIDs(PatientExtractor.extractPatient(message(body)));
	}

	/**
	 * @return the ids of the patients a merge (PRPA_IN201304UV02) replaces; null for other messages
	 */
	public static List<II> extractDonorIds(SOAPBody body) throws SOAPException {
		Message msg = message(body);
		if (!(msg instanceof PRPAIN201304UV02) || ((PRPAIN201304UV02) msg).getControlActProcess().getSubject().isEmpty())
			return null;
		List<II> ret = new ArrayList<>();
		for (MFMIMT700701UV01ReplacementOf r : ((PRPAIN201304UV02) msg).getControlActProcess().getSubject().get(0).getRegistrationEvent().getReplacementOf())
			if (r.getPriorRegistration() != null && r.getPriorRegistration().getSubject1() != null)
				ret.addAll(r.getPriorRegistration().getSubject1().getValue().getPriorRegisteredRole().getId());
		return ret;
	}

	private static Message message(SOAPBody body) throws SOAPException {
		for (Iterator<?> it = body.getChildElements(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof Element) {
				try {
					return MessageUnmarshaller.unmarshall((Element) o);
				} catch (JAXBException e) {
					throw new SOAPException("no HL7 v3 message in the SOAP body", e);
				}
			}
		}
		throw new SOAPException("empty SOAP body");
	}
}
