/*
 * Four public overloads, one per patient registry message type, pull the effective time, reason
 * codes and data enterers out of the controlActProcess. They pass these to one private method that
 * writes the EVN fields through CodeSetter, IdentifierSetter and NameSetter. A message without a
 * controlActProcess still gets its trigger in EVN-1.
 */
package com.lanbelor.hl7v3.mapping.v3v2.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.CodeSetter;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.IdentifierSetter;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.NameSetter;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.COCTMT090100UV01AssignedPerson;
import com.lanbelor.hl7v3.ws.common.IVLTS;
import com.lanbelor.hl7v3.ws.common.MFMIMT700701UV01DataEnterer;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201303UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;

import java.util.List;

/**
 * Fills the EVN segment from the controlActProcess of a patient registry message.
 */
public class EVNConverter {

	public static void convertEVN(Segment evn, PRPAIN201301UV02 msg, String trigger, HL7v2MapperConfiguration mapperConfiguration) throws HL7Exception {
		// Passing nulls means EVN-2 is set to null, and EVN-4 and EVN-5 are left untouched.
		if(msg.getControlActProcess() == null)
			convertEVN(evn, trigger, null, null, null);
		else
			convertEVN(evn, trigger, msg.getControlActProcess().getEffectiveTime(), msg.getControlActProcess().getReasonCode(), msg.getControlActProcess().getDataEnterer());
	}

	public static void convertEVN(Segment evn, PRPAIN201302UV02 msg, String trigger, HL7v2MapperConfiguration mapperConfiguration) throws HL7Exception {
		if(msg.getControlActProcess() == null)
			convertEVN(evn, trigger, null, null, null);
		else
			convertEVN(evn, trigger, msg.getControlActProcess().getEffectiveTime(), msg.getControlActProcess().getReasonCode(), msg.getControlActProcess().getDataEnterer());
	}

	public static void convertEVN(Segment evn, PRPAIN201303UV02 msg, String trigger, HL7v2MapperConfiguration mapperConfiguration) throws HL7Exception {
		if(msg.getControlActProcess() == null)
			convertEVN(evn, trigger, null, null, null);
		else
			convertEVN(evn, trigger, msg.getControlActProcess().getEffectiveTime(), msg.getControlActProcess().getReasonCode(), msg.getControlActProcess().getDataEnterer());
	}

	public static void convertEVN(Segment evn, PRPAIN201304UV02 msg, String trigger, HL7v2MapperConfiguration mapperConfiguration) throws HL7Exception {
		if(msg.getControlActProcess() == null)
			convertEVN(evn, trigger, null, null, null);
		else
			convertEVN(evn, trigger, msg.getControlActProcess().getEffectiveTime(), msg.getControlActProcess().getReasonCode(), msg.getControlActProcess().getDataEnterer());
	}

	/**
	 * EVN-1 trigger, EVN-2 effective time (low boundary), EVN-4 first reason code, EVN-5 one repetition per data
	 * enterer (XCN-1 id extension, XCN-2/3 family and given name, XCN-9 id root).
	 */
	private static void convertEVN(Segment evn, String trigger, IVLTS effectiveTime, List<CE> reasonCodes, List<MFMIMT700701UV01DataEnterer> dataEnterers) throws HL7Exception {
		Terser.set(evn, 1, 0, 1, 1, trigger);
		// getTime with low set prefers the interval's own value, then its low boundary. An
		// interval with only a high boundary therefore leaves EVN-2 null.
		Terser.set(evn, 2, 0, 1, 1, CodeSetter.getTime(effectiveTime, true));
		// Only the first reason code is looked at. If it is null, EVN-4 is not written, even when
		// later codes exist.
		if(reasonCodes != null && !reasonCodes.isEmpty() && reasonCodes.get(0) != null)
			Terser.set(evn, 4, 0, 1, 1, reasonCodes.get(0).getCode());
		if(dataEnterers != null) {
			// rep counts the repetitions written. An enterer without an assigned person is skipped
			// without using one, so three enterers where the second lacks a person fill
			// repetitions 0 and 1.
			int rep = 0;
			for(MFMIMT700701UV01DataEnterer dataEnterer: dataEnterers) {
				COCTMT090100UV01AssignedPerson person = dataEnterer.getAssignedPerson();
				if(person == null)
					continue;
				// Only the first id is used. Its extension goes to XCN-1, and its authority name,
				// root and "ISO" (when there is a root) go to the subcomponents of XCN-9.
				if(!person.getId().isEmpty()) {
					Terser.set(evn, 5, rep, 1, 1, person.getId().get(0).getExtension());
					IdentifierSetter.setAuthority(evn, 5, rep, 9, person.getId().get(0));
				}
				// XCN-2..7 have the layout of XPN-1..6
				if(person.getAssignedPerson() != null && person.getAssignedPerson().getValue() != null && !person.getAssignedPerson().getValue().getName().isEmpty())
					NameSetter.setName(evn, 5, rep, 2, person.getAssignedPerson().getValue().getName().get(0));
				// This runs for every enterer that has a person, even one with no id and no name.
				// Such an enterer still takes a repetition number, and nothing is written into it.
				rep++;
			}
		}
	}
}
