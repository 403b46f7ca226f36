/*
 * Reads sender and receiver ids from any Message. Each public method picks the sender or the first
 * receiver and passes its device either to deviceID, for the device's own id, or to
 * organizationID, for the id of the organization the device acts for. Each path returns null
 * rather than throwing when a step is missing, and when there are several ids the first one is
 * returned.
 */
package com.lanbelor.hl7v3.extractor;

import java.util.List;

import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.interfaces.Device;
import com.lanbelor.hl7v3.ws.interfaces.Message;

/**
 * Reads the sender and receiver device and organization ids of any HL7 v3 message (the first receiver).
 */
public class MessageExtractor {

	public static II extractSenderID(Message msg) {
		return msg == null || msg.getSender() == null ? null : deviceID(msg.getSender().getDevice());
	}

	public static II extractSenderOrganizationID(Message msg) {
		return msg == null || msg.getSender() == null ? null : organizationID(msg.getSender().getDevice());
	}

	public static II extractReceiverID(Message msg) {
		return msg == null || msg.getReceiver() == null || msg.getReceiver().isEmpty() ? null : deviceID(msg.getReceiver().get(0).getDevice());
	}

	public static II extractReceiverOrganizationID(Message msg) {
		return msg == null || msg.getReceiver() == null || msg.getReceiver().isEmpty() ? null : organizationID(msg.getReceiver().get(0).getDevice());
	}

	private static II deviceID(Device device) {
		return device == null ? null : first(device.getId());
	}

	/**
	 * asAgent and representedOrganization are both wrappers, so each wrapper and its getValue()
	 * are null-checked before getId is reached.
	 */
	private static II organizationID(Device device) {
		if(device == null || device.getAsAgent() == null || device.getAsAgent().getValue() == null
				|| device.getAsAgent().getValue().getRepresentedOrganization() == null
				|| device.getAsAgent().getValue().getRepresentedOrganization().getValue() == null)
			return null;
		return first(device.getAsAgent().getValue().getRepresentedOrganization().getValue().getId());
	}

	private static II first(List<II> ids) {
		return ids == null || ids.isEmpty() ? null : ids.get(0);
	}
}
