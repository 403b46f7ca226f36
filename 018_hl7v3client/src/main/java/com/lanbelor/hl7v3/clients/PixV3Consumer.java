package com.lanbelor.hl7v3.clients;

import java.util.List;
import java.util.UUID;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.messages.creators.BasicFeedMessageCreator;
import com.lanbelor.hl7v3.messages.creators.GetIdentifiersCreator;
import com.lanbelor.hl7v3.messages.creators.RecordAddedCreator;
import com.lanbelor.hl7v3.messages.creators.RecordRevisedCreator;
import com.lanbelor.hl7v3.util.JaxbTree;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;

/**
 * PIX source and consumer (ITI-44 feeds, ITI-45 query): builds the messages and sends them to the PIX
 * manager.
 */
public class PixV3Consumer extends V3Client<PRPAIN201309UV02, PRPAIN201310UV02> {
	public static final String ACTION_ADD = "urn:hl7-org:v3:PRPA_IN201301UV02";
	public static final String ACTION_REVISE = "urn:hl7-org:v3:PRPA_IN201302UV02";
	public static final String ACTION_QUERY = "urn:hl7-org:v3:PRPA_IN201309UV02";

	/**
	 * @param custodianId the organization in charge of the record (null: nullFlavor NI)
	 * @param dataEntererId who entered the data (may be null)
	 * @param reasonCode reason of the control act (may be null)
	 */
	public PRPAIN201301UV02 recordAddedParse(PRPAMT201301UV02Patient patient, II custodianId, II dataEntererId, CE reasonCode) {
		RecordAddedCreator creator = new RecordAddedCreator();
		feed(creator, patient, creator.getPatient(), custodianId, dataEntererId);
		creator.addControlActProcessReasonCode(reasonCode);
		return creator.getMessage();
	}

	public MCCIIN000002UV01 recordAddedSend(PRPAIN201301UV02 msg) throws Exception {
		return send(msg, ACTION_ADD, MCCIIN000002UV01.class);
	}

	/**
	 * @param custodianId the organization in charge of the record (null: nullFlavor NI)
	 * @param dataEntererId who entered the data (may be null)
	 * @param updateMode how the manager applies the record (may be null)
	 */
	public PRPAIN201302UV02 recordRevisedParse(PRPAMT201302UV02Patient patient, II custodianId, II dataEntererId, UpdateReasonCode updateMode) {
		RecordRevisedCreator creator = new RecordRevisedCreator();
		feed(creator, patient, creator.getPatient(), custodianId, dataEntererId);
		if (updateMode != null)
			creator.addControlActProcessReasonCode(CodeCreator.createCode(updateMode.name(), CE.class));
		return creator.getMessage();
	}

	public MCCIIN000002UV01 recordRevisedSend(PRPAIN201302UV02 msg) throws Exception {
		return send(msg, ACTION_REVISE, MCCIIN000002UV01.class);
	}

	/**
	 * @param domains the domains whose ids are asked for (only their roots count); empty: all
	 */
	public PRPAIN201309UV02 getIdentifiersQueryParse(II source, List<II> domains) {
		GetIdentifiersCreator creator = new GetIdentifiersCreator();
		address(creator);
		creator.getQueryByParameterCreator().setQueryId(IdentifierCreator.createIdentifier(UUID.randomUUID().toString(), null));
		creator.getQueryByParameterCreator().addPatientIdentifier(source);
		if (domains != null)
			domains.forEach(creator.getQueryByParameterCreator()::addDataSource);
		return creator.getMessage();
	}

	public PRPAIN201310UV02 getIdentifiersQuerySend(PRPAIN201309UV02 query) throws Exception {
		return send(query, ACTION_QUERY, PRPAIN201310UV02.class);
	}

	private void feed(BasicFeedMessageCreator<?> creator, Object patient, Object target, II custodianId, II dataEntererId) {
		address(creator);
		// the creator's patient is already in the message: it takes over the given one's content
		JaxbTree.copyFields(patient, target);
		creator.setCustodian(orNoInformation(custodianId));
		creator.addDataEnterer(dataEntererId, null);
	}
}
