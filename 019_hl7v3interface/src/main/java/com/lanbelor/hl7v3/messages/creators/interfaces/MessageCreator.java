package com.lanbelor.hl7v3.messages.creators.interfaces;

import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.interfaces.Message;

/**
 * Builds the transmission wrapper (MCCI) of an HL7 v3 message.
 * @param <T> the message built
 */
public interface MessageCreator<T extends Message> {

	void setMessageId(II id);

	/**
	 * @param creationTime an HL7 timestamp
	 */
	void setCreationTime(String creationTime);

	/**
	 * @param processingCode P (production), D (debugging) or T (training)
	 */
	void setProcessingCode(String processingCode);

	/**
	 * @param processingModeCode e.g. T (current processing)
	 */
	void setProcessingModeCode(String processingModeCode);

	/**
	 * @param acceptAckCode AL, ER or NE
	 */
	void setAcceptAckCode(String acceptAckCode);

	/**
	 * Sets the sending device and the organization it acts for (either may be null).
	 */
	void setSender(II deviceId, II organizationId);

	/**
	 * Adds a receiving device and the organization it acts for (either may be null).
	 */
	void addReceiver(II deviceId, II organizationId);

	T getMessage();
}
