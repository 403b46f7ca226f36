/*
 * Assembles a PIX query response around one control act process created in the constructor. The
 * echoed query, the found patient as a registration, the queryAck and the acknowledgement of the
 * request are all written into it through inherited helpers.
 */
package com.lanbelor.hl7v3.messages.creators;

import java.util.List;

import com.lanbelor.hl7v3.messages.creators.interfaces.AcknowledgingMessageCreator;
import com.lanbelor.hl7v3.util.JaxbTree;
import com.lanbelor.hl7v3.ws.common.AcknowledgementType;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201304UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201307UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.holders.AcknowledgementDetailHolder;

/**
 * Builds a PIX query response (PRPA_IN201310UV02).
 */
public class GetIdentifiersResponseCreator extends AbstractMessageCreator<PRPAIN201310UV02> implements AcknowledgingMessageCreator<PRPAIN201310UV02> {

	/**
	 * Shared target of every setter below; it is created once so they all write into the same
	 * control act process.
	 */
	private final Object controlActProcess;

	public GetIdentifiersResponseCreator() {
		super(PRPAIN201310UV02.class, "PRPA_IN201310UV02", "NE");
		controlActProcess = createControlActProcess("PRPA_TE201310UV02");
	}

	/**
	 * Echoes the query answered.
	 */
	public void setQueryByParameter(PRPAMT201307UV02QueryByParameter queryByParameter) {
		JaxbTree.set(controlActProcess, "queryByParameter", queryByParameter);
	}

	/**
	 * Sets the patient found.
	 */
	public void setPatient(PRPAMT201304UV02Patient patient) {
		// A null patient is skipped, so no registration is written for it.
		if (patient != null)
			addRegistration(controlActProcess, patient);
	}

	/**
	 * The counts go to queryAck as given; nothing here checks that current plus remaining equals
	 * total.
	 */
	public void setQueryAck(CS queryResponseCode, II queryId, int total, int current, int remaining) {
		queryAck(controlActProcess, queryResponseCode, queryId, total, current, remaining);
	}

	@Override
	public void addAcknowledgement(II targetMessageId, AcknowledgementType type, List<AcknowledgementDetailHolder> details) {
		acknowledge(targetMessageId, type, details);
	}
}
