/*
 * Turns a UPI search answer into the HL7 reply to a given query. convert first merges the sure and
 * possible matches into one list. It then fills a FindCandidatesResponseCreator with the parties
 * swapped, an acknowledgement of the query id, one patient per person, the echoed query
 * parameters, and a queryAck whose code and counts come from that list. deviceId and orgId read
 * the first device or organization id of a party and give null wherever a part is absent.
 */
package com.lanbelor.upi.mapper;

import ch.ech.xmlns.ech_0214._1.Response;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.messages.creators.FindCandidatesResponseCreator;
import com.lanbelor.hl7v3.messages.patient.creators.FindCandidatesResponsePatientCreator;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.interfaces.Device;
import com.lanbelor.hl7v3.ws.interfaces.Receiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the eCH-0214 answer to the PDQ response (PRPA_IN201306UV02) of the query: one patient per
 * person found (SPID in spidDomain and VN in vnDomain as ids, name, gender, birth date), queryAck OK
 * or NF, sender and receiver of the query swapped.
 */
public class FindCandidatesResponseMapper {

	public static PRPAIN201306UV02 convert(Response response, UPIMapperConfiguration configuration, PRPAIN201305UV02 query) {
		List<Response.PersonFromUPI> persons = new ArrayList<>();
		// A missing content or searchPersonResponse is treated as an error, not as an empty answer
		// with NF.
		Response.SearchPersonResponse spr = response.getContent() == null ? null : response.getContent().getSearchPersonResponse();
		if (spr == null)
			throw new IllegalArgumentException("the UPI response has no searchPersonResponse");
		// Sure matches are added before possible ones, so they come first among the patients. If
		// both lists are absent, the list stays empty.
		if (spr.getFound() != null)
			persons.addAll(spr.getFound().getPersonFromUPI());
		if (spr.getMaybeFound() != null)
			persons.addAll(spr.getMaybeFound().getPersonFromUPI());

		FindCandidatesResponseCreator creator = new FindCandidatesResponseCreator();
		List<? extends Receiver> receivers = query.getReceiver();
		// Only the first receiver of the query becomes the sender. A query without receivers gives
		// a sender with null device and organization ids.
		creator.setSender(receivers.isEmpty() ? null : deviceId(receivers.get(0).getDevice()), receivers.isEmpty() ? null : orgId(receivers.get(0).getDevice()));
		creator.addReceiver(deviceId(query.getSender() == null ? null : query.getSender().getDevice()), orgId(query.getSender() == null ? null : query.getSender().getDevice()));
		creator.addINFOAcknowledgement(query.getId());

		for (Response.PersonFromUPI p : persons) {
			FindCandidatesResponsePatientCreator patient = new FindCandidatesResponsePatientCreator();
			if (p.getSPID() != null)
				patient.addPatientId(IdentifierCreator.createIdentifier(configuration.getSpidDomain(), p.getSPID()));
			if (p.getVn() != null)
				patient.addPatientId(IdentifierCreator.createIdentifier(configuration.getVnDomain(), p.getVn()));
			// The name is added for every person, even when official or first name is null.
			patient.addPersonName(p.getOfficialName(), p.getFirstName(), null, null);
			if (p.getDateOfBirth() != null)
				patient.setPersonBirthTime(p.getDateOfBirth().replace("-", ""));
			if (p.getSex() != null)
				patient.setPersonAdministrativeGender("1".equals(p.getSex()) ? "M" : "2".equals(p.getSex()) ? "F" : "UN");
			creator.addPatient(patient.getPatient());
		}

		PRPAMT201306UV02QueryByParameter qbp = query.getControlActProcess() == null || query.getControlActProcess().getQueryByParameter() == null
				? null
				: query.getControlActProcess().getQueryByParameter().getValue();
		if (qbp != null)
			creator.setqueryByParameter(qbp);
		// Three persons give OK with the counts 3, 3 and 0, while none give NF with 0, 0 and 0.
		// The query id comes from the echoed parameters, or is null without them.
		creator.setQueryAck(CodeCreator.createCode(persons.isEmpty() ? "NF" : "OK", CS.class), qbp == null ? null : qbp.getQueryId(), persons.size(),
				persons.size(), 0);
		return creator.getMessage();
	}

	private static II deviceId(Device device) {
		// Only the first id of the device is used, and a device without ids gives null.
		return device == null || device.getId().isEmpty() ? null : device.getId().get(0);
	}

	private static II orgId(Device device) {
		if (device == null || device.getAsAgent() == null || device.getAsAgent().getValue().getRepresentedOrganization() == null)
			return null;
		List<II> ids = device.getAsAgent().getValue().getRepresentedOrganization().getValue().getId();
		return ids.isEmpty() ? null : ids.get(0);
	}
}
