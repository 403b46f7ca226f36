package com.lanbelor.hl7v3.mapping.v3v2.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.mapping.v3v2.datatype.IdentifierSetter;
import com.lanbelor.hl7v3.ws.interfaces.Device;
import com.lanbelor.hl7v3.ws.interfaces.Message;

/**
 * Fills the MSH segment from the transmission wrapper of a v3 message.
 */
public class MSHConverter {

	/**
	 * MSH-1/2 the separators, MSH-3/4 sender device and organization ids, MSH-5/6 those of the first receiver,
	 * MSH-7 creation time, MSH-9 messageCode^trigger^structure, MSH-10 message id (extension, else root), MSH-11
	 * processing code and MSH-12 the version of the v2 message.
	 */
	public static void convertMSH(Segment msh, Message msg, String messageCode, String trigger, String structure) throws HL7Exception {
		Terser.set(msh, 1, 0, 1, 1, "|");
		Terser.set(msh, 2, 0, 1, 1, "^~\\&");
		if(msg.getSender() != null)
			setDevice(msh, 3, 4, msg.getSender().getDevice());
		if(msg.getReceiver() != null && !msg.getReceiver().isEmpty() && msg.getReceiver().get(0) != null)
			setDevice(msh, 5, 6, msg.getReceiver().get(0).getDevice());
		if(msg.getCreationTime() != null)
			Terser.set(msh, 7, 0, 1, 1, msg.getCreationTime().getValue());
		Terser.set(msh, 9, 0, 1, 1, messageCode);
		Terser.set(msh, 9, 0, 2, 1, trigger);
		Terser.set(msh, 9, 0, 3, 1, structure);
		IdentifierSetter.setIdText(msh, 10, msg.getId());
		if(msg.getProcessingCode() != null)
			Terser.set(msh, 11, 0, 1, 1, msg.getProcessingCode().getCode());
		Terser.set(msh, 12, 0, 1, 1, msh.getMessage().getVersion());
	}

	private static void setDevice(Segment msh, int applicationField, int facilityField, Device device) throws HL7Exception {
		if(device == null)
			return;
		if(!device.getId().isEmpty())
			IdentifierSetter.setHD(msh, applicationField, device.getId().get(0));
		if(device.getAsAgent() != null && device.getAsAgent().getValue() != null
				&& device.getAsAgent().getValue().getRepresentedOrganization() != null
				&& device.getAsAgent().getValue().getRepresentedOrganization().getValue() != null
				&& !device.getAsAgent().getValue().getRepresentedOrganization().getValue().getId().isEmpty())
			IdentifierSetter.setHD(msh, facilityField, device.getAsAgent().getValue().getRepresentedOrganization().getValue().getId().get(0));
	}
}
