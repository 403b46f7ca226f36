package com.lanbelor.hl7v3.mapping.v2v3.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.MappingUtils;
import com.lanbelor.hl7v3.messages.creators.interfaces.MessageCreator;
import com.lanbelor.hl7v3.ws.common.II;

import java.util.Arrays;

/**
 * Maps an MSH segment to the HL7 v3 transmission wrapper.
 */
public class MSHConverter {

	/**
	 * Message id from MSH-10, creation time from MSH-7, processing code from MSH-11, sender from
	 * MSH-3/MSH-4 and receiver from MSH-5/MSH-6.
	 */
	public static void convertMSH(Segment msh, MessageCreator<?> creator, String processingModeCode, String acceptAckCode)
			throws MappingException {
		try {
			MappingUtils.requireNonNull(Arrays.asList(msh, creator));
			creator.setMessageId(IdentifierCreator.createIdentifier(null, Terser.get(msh, 10, 0, 1, 1)));
			creator.setCreationTime(Terser.get(msh, 7, 0, 1, 1));
			String processingCode = Terser.get(msh, 11, 0, 1, 1);
			if (processingCode != null)
				creator.setProcessingCode(processingCode);
			creator.setProcessingModeCode(processingModeCode);
			creator.setAcceptAckCode(acceptAckCode);
			creator.setSender(hd(msh, 3), hd(msh, 4));
			II receiverDevice = hd(msh, 5), receiverOrganization = hd(msh, 6);
			if (receiverDevice != null || receiverOrganization != null)
				creator.addReceiver(receiverDevice, receiverOrganization);
		}
		catch (HL7Exception e) {
			throw new MappingException(e);
		}
	}

	/**
	 * @return the II of an HD field: the universal id as root, or else the namespace id as
	 *         extension
	 */
	static II hd(Segment seg, int field) throws HL7Exception {
		String namespace = Terser.get(seg, field, 0, 1, 1);
		String universalId = Terser.get(seg, field, 0, 2, 1);
		return universalId != null ? IdentifierCreator.createIdentifier(universalId, null, namespace)
				: IdentifierCreator.createIdentifier(null, namespace);
	}
}
