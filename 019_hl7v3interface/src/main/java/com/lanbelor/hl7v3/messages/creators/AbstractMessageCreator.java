/*
 * Subclasses pass the message class, interaction id and accept-ack code, and the constructor
 * creates the message through JaxbTree and fills the wrapper with defaults. The protected helpers
 * then add the control act, acknowledgements, query acknowledgement and registration events to
 * that same message object. Each building step goes through JaxbTree with element names given as
 * strings, so the compiler does not catch a misspelled name. getMessage returns the object being
 * built, so later calls on the creator still change a message that has already been handed out.
 */
package com.lanbelor.hl7v3.messages.creators;

import java.util.List;
import java.util.UUID;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.messages.creators.interfaces.MessageCreator;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.util.JaxbTree;
import com.lanbelor.hl7v3.ws.common.AcknowledgementType;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.ED;
import com.lanbelor.hl7v3.ws.common.INT;
import com.lanbelor.hl7v3.ws.common.ST;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.TS;
import com.lanbelor.hl7v3.ws.holders.AcknowledgementDetailHolder;
import com.lanbelor.hl7v3.ws.interfaces.Message;

/**
 * Builds the transmission wrapper shared by every interaction: a new id, the creation time, the
 * interaction id, processing codes, sender and receivers.
 * @param <T> the message built
 */
public abstract class AbstractMessageCreator<T extends Message> implements MessageCreator<T> {

	/** Root of the HL7 interaction ids */
	public static final String INTERACTION_ID_ROOT = "2.16.840.1.113883.1.6";

	protected final T message;

	/**
	 * The setters called here are the public, overridable ones, so a subclass override runs before
	 * that subclass's own fields are initialized; the defaults are processing code P (production)
	 * and processing mode T (current processing).
	 */
	protected AbstractMessageCreator(Class<T> messageClass, String interactionId, String acceptAckCode) {
		message = JaxbTree.create(messageClass);
		JaxbTree.set(message, "ITSVersion", "XML_1.0");
		// Each message gets a fresh random UUID as id root and a null second argument;
		// setMessageId can replace it later.
		message.setId(IdentifierCreator.createIdentifier(UUID.randomUUID().toString(), null));
		// setCreationTime ignores null, so this current-time default can be replaced but not
		// cleared.
		setCreationTime(CommandUtils.currentHL7Time());
		// Pairs the fixed interaction root with the interaction name the subclass passes, such as
		// MCCI_IN000002UV01 from AcknowledgementCreator.
		JaxbTree.set(message, "interactionId", IdentifierCreator.createIdentifier(INTERACTION_ID_ROOT, interactionId));
		setProcessingCode("P");
		setProcessingModeCode("T");
		setAcceptAckCode(acceptAckCode);
	}

	@Override
	public void setMessageId(II id) {
		// A null id keeps the generated one instead of clearing it.
		if (id != null)
			message.setId(id);
	}

	@Override
	public void setCreationTime(String creationTime) {
		if (creationTime != null) {
			TS value = new TS();
			value.setValue(creationTime);
			JaxbTree.set(message, "creationTime", value);
		}
	}

	@Override
	public void setProcessingCode(String processingCode) {
		JaxbTree.set(message, "processingCode", CodeCreator.createCode(processingCode, CS.class));
	}

	@Override
	public void setProcessingModeCode(String processingModeCode) {
		JaxbTree.set(message, "processingModeCode", CodeCreator.createCode(processingModeCode, CS.class));
	}

	@Override
	public void setAcceptAckCode(String acceptAckCode) {
		JaxbTree.set(message, "acceptAckCode", CodeCreator.createCode(acceptAckCode, CS.class));
	}

	@Override
	public void setSender(II deviceId, II organizationId) {
		// The sender goes through renew while addReceiver goes through add, in keeping with one
		// sender and any number of receivers per message; both share fillDevice.
		Object sender = JaxbTree.renew(message, "sender");
		JaxbTree.set(sender, "typeCode", "SND");
		fillDevice(sender, deviceId, organizationId);
	}

	@Override
	public void addReceiver(II deviceId, II organizationId) {
		Object receiver = JaxbTree.add(message, "receiver");
		JaxbTree.set(receiver, "typeCode", "RCV");
		fillDevice(receiver, deviceId, organizationId);
	}

	@Override
	public T getMessage() {
		return message;
	}

	/**
	 * Creates the control act of the message, coded with its trigger event.
	 */
	protected Object createControlActProcess(String triggerEvent) {
		// The trigger event is coded under the same root as interaction ids; subclasses keep the
		// returned control act to add their content.
		Object controlActProcess = JaxbTree.child(message, "controlActProcess");
		JaxbTree.set(controlActProcess, "classCode", "CACT");
		JaxbTree.set(controlActProcess, "moodCode", "EVN");
		JaxbTree.set(controlActProcess, "code", CodeCreator.createCode(triggerEvent, INTERACTION_ID_ROOT));
		return controlActProcess;
	}

	/**
	 * Adds an acknowledgement of the given message with its details.
	 */
	protected void acknowledge(II targetMessageId, AcknowledgementType type, List<AcknowledgementDetailHolder> details) {
		Object acknowledgement = JaxbTree.add(message, "acknowledgement");
		// A null type is passed on as a null code value instead of skipping typeCode.
		JaxbTree.set(acknowledgement, "typeCode", CodeCreator.createCode(type == null ? null : type.value(), CS.class));
		JaxbTree.set(JaxbTree.child(acknowledgement, "targetMessage"), "id", targetMessageId);
		// A null list gives an acknowledgement without details; each holder adds one
		// acknowledgementDetail, with text and location only when the holder has them.
		if (details != null) {
			for (AcknowledgementDetailHolder holder : details) {
				Object detail = JaxbTree.add(acknowledgement, "acknowledgementDetail");
				JaxbTree.set(detail, "typeCode", holder.getDetailTypeCode());
				JaxbTree.set(detail, "code", holder.getDetailCode());
				if (holder.getText() != null) {
					ED text = new ED();
					text.setValue(holder.getText());
					JaxbTree.set(detail, "text", text);
				}
				if (holder.getLocation() != null) {
					ST location = new ST();
					location.setValue(holder.getLocation());
					JaxbTree.addValue(detail, "location", location);
				}
			}
		}
	}

	/**
	 * Sets the query acknowledgement of a query response.
	 */
	protected void queryAck(Object controlActProcess, CS queryResponseCode, II queryId, int total, int current, int remaining) {
		// The quantities are written as given and nothing here checks them, so callers keep them
		// consistent: for example, 10 found, 4 sent now and 6 remaining.
		Object queryAck = JaxbTree.child(controlActProcess, "queryAck");
		JaxbTree.set(queryAck, "queryId", queryId);
		JaxbTree.set(queryAck, "statusCode", CodeCreator.createCode("deliveredResponse", CS.class));
		JaxbTree.set(queryAck, "queryResponseCode", queryResponseCode);
		JaxbTree.set(queryAck, "resultTotalQuantity", quantity(total));
		JaxbTree.set(queryAck, "resultCurrentQuantity", quantity(current));
		JaxbTree.set(queryAck, "resultRemainingQuantity", quantity(remaining));
	}

	/**
	 * Adds a registration event with the given patient as subject to the control act.
	 */
	protected static void addRegistration(Object controlActProcess, Object patient) {
		// Each call adds another subject, so two calls give two registration events;
		// BasicFeedMessageCreator reads the first one back, and CrossGatewayPatientResponseCreator
		// reads the last one.
		Object subject = JaxbTree.add(controlActProcess, "subject");
		JaxbTree.addValue(subject, "typeCode", "SUBJ");
		Object registrationEvent = JaxbTree.child(subject, "registrationEvent");
		JaxbTree.addValue(registrationEvent, "classCode", "REG");
		JaxbTree.addValue(registrationEvent, "moodCode", "EVN");
		JaxbTree.set(registrationEvent, "statusCode", CodeCreator.createCode("active", CS.class));
		Object subject1 = JaxbTree.child(registrationEvent, "subject1");
		JaxbTree.set(subject1, "typeCode", "SBJ");
		JaxbTree.set(subject1, "patient", patient);
	}

	/**
	 * Wraps a count as its decimal string, so 12 becomes "12".
	 */
	private static INT quantity(int value) {
		INT ret = new INT();
		ret.setValue(Integer.toString(value));
		return ret;
	}

	/**
	 * The device id is added without a null check, while the agent and its represented
	 * organization are built only when an organization id is given.
	 */
	private static void fillDevice(Object participation, II deviceId, II organizationId) {
		Object device = JaxbTree.child(participation, "device");
		JaxbTree.set(device, "classCode", "DEV");
		JaxbTree.addValue(device, "id", deviceId);
		if (organizationId != null) {
			Object agent = JaxbTree.child(device, "asAgent");
			JaxbTree.addValue(agent, "classCode", "AGNT");
			Object organization = JaxbTree.child(agent, "representedOrganization");
			JaxbTree.set(organization, "classCode", "ORG");
			JaxbTree.addValue(organization, "id", organizationId);
		}
	}
}
