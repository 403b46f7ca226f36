package com.lanbelor.hl7v3.messages.creators.interfaces;

import java.util.List;

import com.lanbelor.hl7v3.ws.common.AcknowledgementType;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.holders.AcknowledgementDetailHolder;
import com.lanbelor.hl7v3.ws.interfaces.Message;

/**
 * Builds a message that acknowledges another one.
 * @param <T> the message built
 */
public interface AcknowledgingMessageCreator<T extends Message> extends MessageCreator<T> {

	/**
	 * Adds an acknowledgement of the message with the given id.
	 * @param details the acknowledgement details, or null
	 */
	void addAcknowledgement(II targetMessageId, AcknowledgementType type, List<AcknowledgementDetailHolder> details);
}
