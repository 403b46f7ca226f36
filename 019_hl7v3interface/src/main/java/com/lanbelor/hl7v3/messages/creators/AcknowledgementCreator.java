/*
 * Fills the shared wrapper for an acknowledgement and opens the protected acknowledge helper
 * through AcknowledgingMessageCreator; each addAcknowledgement call adds one more acknowledgement.
 */
package com.lanbelor.hl7v3.messages.creators;

import java.util.List;

import com.lanbelor.hl7v3.messages.creators.interfaces.AcknowledgingMessageCreator;
import com.lanbelor.hl7v3.ws.common.AcknowledgementType;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.holders.AcknowledgementDetailHolder;

/**
 * Builds an application acknowledgement (MCCI_IN000002UV01).
 */
public class AcknowledgementCreator extends AbstractMessageCreator<MCCIIN000002UV01> implements AcknowledgingMessageCreator<MCCIIN000002UV01> {

	public AcknowledgementCreator() {
		// Accept-ack code NE (never) asks the receiver not to acknowledge this acknowledgement.
		super(MCCIIN000002UV01.class, "MCCI_IN000002UV01", "NE");
	}

	@Override
	public void addAcknowledgement(II targetMessageId, AcknowledgementType type, List<AcknowledgementDetailHolder> details) {
		acknowledge(targetMessageId, type, details);
	}
}
