/*
 * Turns each coveredPartyOf of an HL7v3 patient into the IN1 segment of its own INSURANCE group
 * repetition, in list order. The two public overloads differ only in the patient message type.
 * Both walk the covered parties with one counter that picks the INSURANCE repetition and also
 * supplies the fallback set id. Each coverage record then goes to convertCoverage, which fills IN1
 * from the record, its beneficiary and the first policyOrProgram among its components. The mapper
 * configuration decides the address and telecom layout.
 */
package com.lanbelor.hl7v3.mapping.v3v2.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.AddressSetter;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.CodeSetter;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.IdentifierSetter;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.NameSetter;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.TelecomSetter;
import com.lanbelor.hl7v3.ws.common.COCTMT510000UV06Beneficiary;
import com.lanbelor.hl7v3.ws.common.COCTMT510000UV06Component;
import com.lanbelor.hl7v3.ws.common.COCTMT510000UV06CoverageRecord;
import com.lanbelor.hl7v3.ws.common.COCTMT510000UV06Person;
import com.lanbelor.hl7v3.ws.common.COCTMT510000UV06PolicyHolder;
import com.lanbelor.hl7v3.ws.common.COCTMT510000UV06PolicyOrProgram;
import com.lanbelor.hl7v3.ws.common.COCTMT510000UV06Underwriter;
import com.lanbelor.hl7v3.ws.common.INT;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02CoveredParty;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02CoveredParty;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;

/**
 * Writes the IN1 segment of one INSURANCE group of a message per coveredPartyOf of an HL7v3 patient.
 */
public class IN1Converter {

	/**
	 * Arguments are evaluated left to right, so in1 receives rep before the increment and
	 * convertCoverage receives it after. The first covered party goes to INSURANCE repetition 0
	 * with fallback set id 1, the second to repetition 1 with set id 2.
	 */
	public static void convertIN1(Message msg, PRPAMT201301UV02Patient patient, HL7v2MapperConfiguration mapperConfiguration) throws HL7Exception {
		int rep = 0;
		for(PRPAMT201301UV02CoveredParty coveredParty: patient.getCoveredPartyOf())
			convertCoverage(in1(msg, rep++), rep, coveredParty.getSequenceNumber(), coveredParty.getCoverageRecord(), mapperConfiguration);
	}

	/**
	 * Same loop as the PRPAMT201301UV02 overload, with the same pairing of repetition and set id.
	 */
	public static void convertIN1(Message msg, PRPAMT201302UV02Patient patient, HL7v2MapperConfiguration mapperConfiguration) throws HL7Exception {
		int rep = 0;
		for(PRPAMT201302UV02CoveredParty coveredParty: patient.getCoveredPartyOf())
			convertCoverage(in1(msg, rep++), rep, coveredParty.getSequenceNumber(), coveredParty.getCoverageRecord(), mapperConfiguration);
	}

	/**
	 * IN1-1 the sequence number (else the position); IN1-8 the first coverage record id; from its beneficiary
	 * IN1-10 the ids, IN1-11 the group organization names and IN1-17 the code (relationship to the patient); and
	 * from the first policyOrProgram: IN1-2 its first id (CE-1 extension, CE-3 root), IN1-36 the extension of a
	 * second id (policy number), IN1-3/4/5/7 the first author's underwriter ids, names, addresses and telecoms,
	 * IN1-12/13 effective time low and high, IN1-15 its code (plan type), IN1-16/18 the policy holder person's
	 * names and birth time and IN1-19 the policy holder's addresses.
	 */
	private static void convertCoverage(Segment in1, int position, INT sequenceNumber, COCTMT510000UV06CoverageRecord coverageRecord, HL7v2MapperConfiguration mapperConfiguration) throws HL7Exception {
		// IN1-1 is written before the null check on the coverage record, so each covered party
		// yields an IN1 with at least a set id. Without a sequence number value the 1-based
		// position is used, e.g. the third covered party gets "3".
		Terser.set(in1, 1, 0, 1, 1, sequenceNumber != null && sequenceNumber.getValue() != null ? sequenceNumber.getValue() : String.valueOf(position));
		if(coverageRecord == null)
			return;
		if(!coverageRecord.getId().isEmpty())
			Terser.set(in1, 8, 0, 1, 1, coverageRecord.getId().get(0).getExtension());
		// The beneficiary sits behind two JAXBElement wrappers; any missing link yields null and
		// skips IN1-10, IN1-11 and IN1-17.
		COCTMT510000UV06Beneficiary beneficiary = coverageRecord.getBeneficiary() == null || coverageRecord.getBeneficiary().getValue() == null
				|| coverageRecord.getBeneficiary().getValue().getBeneficiary() == null ? null : coverageRecord.getBeneficiary().getValue().getBeneficiary().getValue();
		if(beneficiary != null) {
			IdentifierSetter.setIds(in1, 10, 0, beneficiary.getId());
			if(beneficiary.getGroupOrganization() != null && beneficiary.getGroupOrganization().getValue() != null)
				NameSetter.setOrganizationNames(in1, 11, beneficiary.getGroupOrganization().getValue().getName());
			CodeSetter.setCode(in1, 17, 0, beneficiary.getCode());
		}
		COCTMT510000UV06PolicyOrProgram policy = null;
		// Only the first component carrying a policyOrProgram is used; later policies in the same
		// coverage record are ignored.
		for(COCTMT510000UV06Component component: coverageRecord.getComponent()) {
			if(component.getPolicyOrProgram() != null) {
				policy = component.getPolicyOrProgram();
				break;
			}
		}
		// Without a policy, the IN1 keeps only the set id, IN1-8 and the beneficiary fields.
		if(policy == null)
			return;
		if(!policy.getId().isEmpty()) {
			Terser.set(in1, 2, 0, 1, 1, policy.getId().get(0).getExtension());
			Terser.set(in1, 2, 0, 3, 1, policy.getId().get(0).getRoot());
		}
		// A policy with a single id leaves IN1-36 unset; a third or later id is not mapped.
		if(policy.getId().size() > 1)
			Terser.set(in1, 36, 0, 1, 1, policy.getId().get(1).getExtension());
		// Only the first author is read, and only when it has an underwriter.
		if(!policy.getAuthor().isEmpty() && policy.getAuthor().get(0).getUnderwriter() != null) {
			COCTMT510000UV06Underwriter underwriter = policy.getAuthor().get(0).getUnderwriter();
			IdentifierSetter.setIds(in1, 3, 0, underwriter.getId());
			NameSetter.setOrganizationNames(in1, 4, underwriter.getName());
			AddressSetter.setAddresses(in1, 5, underwriter.getAddr(), mapperConfiguration.getStreetTag());
			TelecomSetter.setTelecoms(in1, 7, underwriter.getTelecom(), mapperConfiguration.isUseMultipleTelecomFields(), mapperConfiguration.isUseUnformattedTelephoneNumber());
		}
		// IN1-12 and IN1-13 both read the same effectiveTime, the boolean choosing the low or the
		// high bound.
		Terser.set(in1, 12, 0, 1, 1, CodeSetter.getTime(policy.getEffectiveTime(), true));
		Terser.set(in1, 13, 0, 1, 1, CodeSetter.getTime(policy.getEffectiveTime(), false));
		if(policy.getCode() != null)
			Terser.set(in1, 15, 0, 1, 1, policy.getCode().getCode());
		// IN1-19 needs only the policy holder, while IN1-16 and IN1-18 also need its
		// policyHolderPerson.
		COCTMT510000UV06PolicyHolder holder = policy.getHolder() == null || policy.getHolder().getValue() == null ? null : policy.getHolder().getValue().getPolicyHolder();
		if(holder != null) {
			AddressSetter.setAddresses(in1, 19, holder.getAddr(), mapperConfiguration.getStreetTag());
			COCTMT510000UV06Person insured = holder.getPolicyHolderPerson() == null ? null : holder.getPolicyHolderPerson().getValue();
			if(insured != null) {
				NameSetter.setNames(in1, 16, insured.getName());
				Terser.set(in1, 18, 0, 1, 1, CodeSetter.getTime(insured.getBirthTime()));
			}
		}
	}

	/**
	 * Callers request INSURANCE repetitions 0, 1, 2 in order, because HAPI creates a group
	 * repetition only when it is the next one after those already present.
	 */
	private static Segment in1(Message msg, int repetition) throws HL7Exception {
		return (Segment) ((Group) msg.get("INSURANCE", repetition)).get("IN1");
	}
}
