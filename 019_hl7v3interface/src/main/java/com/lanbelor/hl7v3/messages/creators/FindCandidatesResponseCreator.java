/*
 * Assembles a PDQ query response around one control act process created in the constructor. Each
 * later call writes into that one tree through helpers inherited from AbstractMessageCreator:
 * found patients as registrations, the echoed query, the queryAck or an acknowledgement of the
 * request.
 */
package com.lanbelor.hl7v3.messages.creators;

import java.util.List;

import com.lanbelor.hl7v3.messages.creators.interfaces.AcknowledgingMessageCreator;
import com.lanbelor.hl7v3.util.JaxbTree;
import com.lanbelor.hl7v3.ws.common.AcknowledgementType;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.holders.AcknowledgementDetailHolder;

/**
 * Builds a PDQ query response (PRPA_IN201306UV02).
 */
public class FindCandidatesResponseCreator extends AbstractMessageCreator<PRPAIN201306UV02> implements AcknowledgingMessageCreator<PRPAIN201306UV02> {

	/**
	 * Kept so that every later method writes into the control act process made in the constructor.
	 * It is protected so subclasses can add to it.
	 */
	protected final Object controlActProcess;

	public FindCandidatesResponseCreator() {
		super(PRPAIN201306UV02.class, "PRPA_IN201306UV02", "NE");
		controlActProcess = createControlActProcess("PRPA_TE201306UV02");
	}

	/**
	 * Adds a patient found (one subject each).
	 */
	public void addPatient(PRPAMT201310UV02Patient patient) {
		// A null patient is skipped, so no registration is written for it.
		if (patient != null)
			addRegistration(controlActProcess, patient);
	}

	/**
	 * Echoes the query answered.
	 */
	public void setqueryByParameter(PRPAMT201306UV02QueryByParameter queryByParameter) {
		JaxbTree.set(controlActProcess, "queryByParameter", queryByParameter);
	}

	/**
	 * The three counts go to queryAck as given; nothing here checks that current plus remaining
	 * equals total.
	 */
	public void setQueryAck(CS queryResponseCode, II queryId, int total, int current, int remaining) {
		queryAck(controlActProcess, queryResponseCode, queryId, total, current, remaining);
	}

	/**
	 * Acknowledges the query with the given id as accepted (AA), without details.
	 */
	public void addINFOAcknowledgement(II targetMessageId) {
		// Details are passed as null, which AcknowledgingMessageCreator allows. Use
		// addAcknowledgement for another type or to send details.
		acknowledge(targetMessageId, AcknowledgementType.AA, null);
	}

	@Override
	public void addAcknowledgement(II targetMessageId, AcknowledgementType type, List<AcknowledgementDetailHolder> details) {
		acknowledge(targetMessageId, type, details);
	}
}
