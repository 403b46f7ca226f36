/*
 * The constructor builds the wrapper with accept-ack code AL, then the control act for the trigger
 * event, then one registration event holding the given patient object, in that order because the
 * registration hangs under the control act. The public methods then add the effective time, reason
 * codes, data enterers and custodian to that control act or registration event.
 */
package com.lanbelor.hl7v3.messages.creators;

import java.util.regex.Pattern;

import com.lanbelor.hl7v3.exception.InvalidFieldException;
import com.lanbelor.hl7v3.messages.creators.interfaces.InitiatorMessageCreator;
import com.lanbelor.hl7v3.util.JaxbTree;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.IVLTS;
import com.lanbelor.hl7v3.ws.interfaces.Message;

/**
 * Builds a patient feed message (PIX add, revise, nullify, merge): the wrapper and its control act
 * with one registration event.
 * @param <T> the message built
 */
public abstract class BasicFeedMessageCreator<T extends Message> extends AbstractMessageCreator<T> implements InitiatorMessageCreator<T> {

	/**
	 * After the four-digit year, only whole pairs of digits may follow (up to seconds), a fraction
	 * of one to four digits only after seconds, and an optional sign with four digits; a year
	 * alone matches, and a year followed by one more digit does not.
	 */
	private static final Pattern HL7_TIMESTAMP = Pattern.compile("\\d{4}(\\d{2}(\\d{2}(\\d{2}(\\d{2}(\\d{2}(\\.\\d{1,4})?)?)?)?)?)?([+-]\\d{4})?");

	protected final Object controlActProcess;

	protected BasicFeedMessageCreator(Class<T> messageClass, String interactionId, String triggerEvent, Object patient) {
		super(messageClass, interactionId, "AL");
		controlActProcess = createControlActProcess(triggerEvent);
		addRegistration(controlActProcess, patient);
	}

	@Override
	public void setControlActProcessEffectiveTime(String effectiveTime) throws InvalidFieldException {
		// Null leaves the effective time unset; a string that does not match throws before
		// anything is written, so the message is unchanged.
		if (effectiveTime != null) {
			if (!HL7_TIMESTAMP.matcher(effectiveTime).matches())
				throw new InvalidFieldException("Not an HL7 timestamp: " + effectiveTime);
			IVLTS value = new IVLTS();
			value.setValue(effectiveTime);
			JaxbTree.set(controlActProcess, "effectiveTime", value);
		}
	}

	@Override
	public void addControlActProcessReasonCode(CE reasonCode) {
		JaxbTree.addValue(controlActProcess, "reasonCode", reasonCode);
	}

	@Override
	public void addDataEnterer(II id, EN name) {
		// Nothing is added when both are null; with only an id, the data enterer has no person
		// element.
		if (id == null && name == null)
			return;
		Object dataEnterer = JaxbTree.add(controlActProcess, "dataEnterer");
		JaxbTree.addValue(dataEnterer, "typeCode", "ENT");
		Object assignedPerson = JaxbTree.child(dataEnterer, "assignedPerson");
		JaxbTree.addValue(assignedPerson, "id", id);
		if (name != null) {
			Object person = JaxbTree.child(assignedPerson, "assignedPerson");
			JaxbTree.addValue(person, "classCode", "PSN");
			JaxbTree.addValue(person, "name", name);
		}
	}

	/**
	 * Sets the organization in charge of the registration (registrationEvent/custodian).
	 */
	public void setCustodian(II id) {
		// A null id leaves the registration event without a custodian.
		if (id == null)
			return;
		Object custodian = JaxbTree.child(getRegistrationEvent(), "custodian");
		JaxbTree.addValue(custodian, "typeCode", "CST");
		Object assignedEntity = JaxbTree.child(custodian, "assignedEntity");
		JaxbTree.set(assignedEntity, "classCode", "ASSIGNED");
		JaxbTree.addValue(assignedEntity, "id", id);
	}

	/**
	 * @return the registration event of the message
	 */
	protected Object getRegistrationEvent() {
		// Takes the first subject of the control act, the one the constructor added, and walks to
		// its registration event.
		return JaxbTree.child(((java.util.List<?>) JaxbTree.get(controlActProcess, "subject")).get(0), "registrationEvent");
	}
}
