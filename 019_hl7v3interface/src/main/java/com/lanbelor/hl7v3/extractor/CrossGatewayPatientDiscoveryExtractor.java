package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.COCTMT090003UV01AssignedEntity;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01Subject1;

/**
 * Reads a cross gateway patient discovery (XCPD, ITI-55) query (as a find candidates query) and the subjects of
 * its answer.
 */
public class CrossGatewayPatientDiscoveryExtractor extends FindCandidatesExtractor {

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
