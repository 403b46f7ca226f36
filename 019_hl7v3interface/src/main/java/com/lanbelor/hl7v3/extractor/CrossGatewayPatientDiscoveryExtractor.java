package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.COCTMT090003UV01AssignedEntity;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;

/**
 * Reads a cross gateway patient discovery (XCPD, ITI-55) query and the subjects of its answer.
 */
public class CrossGatewayPatientDiscoveryExtractor {

	public static II extractSenderID(PRPAIN201305UV02 msg) {
		return MessageExtractor.extractSenderID(msg);
	}

	public static II extractSenderOrganizationID(PRPAIN201305UV02 msg) {
		return MessageExtractor.extractSenderOrganizationID(msg);
	}

	public static II extractReceiverID(PRPAIN201305UV02 msg) {
		return MessageExtractor.extractReceiverID(msg);
	}

	public static II extractReceiverOrganizationID(PRPAIN201305UV02 msg) {
		return MessageExtractor.extractReceiverOrganizationID(msg);
	}

	public static PRPAMT201306UV02QueryByParameter extractQueryByParameter(PRPAIN201305UV02 msg) {
		return FindCandidatesExtractor.extractQueryByParameter(msg);
	}

	/**
	 * @return the home community id of a subject of the answer: the root of the id of
	 *         registrationEvent/custodian/assignedEntity/representedOrganization, else of the
	 *         assignedEntity; null when missing
	 */
	public static String extractHomeCommunityID(PRPAIN201306UV02MFMIMT700711UV01Subject1 subject) {
		if(subject == null || subject.getRegistrationEvent() == null || subject.getRegistrationEvent().getCustodian() == null)
			return null;
		COCTMT090003UV01AssignedEntity entity = subject.getRegistrationEvent().getCustodian().getAssignedEntity();
		if(entity == null)
			return null;
		if(entity.getRepresentedOrganization() != null && entity.getRepresentedOrganization().getValue() != null
				&& !entity.getRepresentedOrganization().getValue().getId().isEmpty())
			return entity.getRepresentedOrganization().getValue().getId().get(0).getRoot();
		return entity.getId().isEmpty() ? null : entity.getId().get(0).getRoot();
	}
}
