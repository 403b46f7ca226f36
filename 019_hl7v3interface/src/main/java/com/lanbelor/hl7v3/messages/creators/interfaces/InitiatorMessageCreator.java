package com.lanbelor.hl7v3.messages.creators.interfaces;

import com.lanbelor.hl7v3.exception.InvalidFieldException;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.interfaces.Message;

/**
 * Builds the control act of a message that starts an interaction (a feed).
 * @param <T> the message built
 */
public interface InitiatorMessageCreator<T extends Message> extends MessageCreator<T> {

	/**
	 * @param effectiveTime an HL7 timestamp, or null for none
	 * @throws InvalidFieldException if the value is no HL7 timestamp
	 */
	void setControlActProcessEffectiveTime(String effectiveTime) throws InvalidFieldException;

	void addControlActProcessReasonCode(CE reasonCode);

	/**
	 * Adds the person who entered the data.
	 */
	void addDataEnterer(II id, EN name);
}
