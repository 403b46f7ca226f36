package com.lanbelor.hl7v3.mapping.v3v2.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.AddressSetter;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.CodeSetter;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.IdentifierSetter;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.NameSetter;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.TelecomSetter;
import com.lanbelor.hl7v3.ws.common.COCTMT670000UV04GuarantorOrganization;
import com.lanbelor.hl7v3.ws.common.COCTMT670000UV04GuarantorPerson;
import com.lanbelor.hl7v3.ws.common.COCTMT670000UV04GuarantorRole;
import com.lanbelor.hl7v3.ws.common.II;

import java.util.Arrays;
import java.util.List;

/**
 * Writes one GT1 repetition of a message per guarantor role of an HL7v3 patient.
 */
public class GT1Converter {

	/**
	 * GT1-1 set id, GT1-2 the role ids, GT1-3 the guarantor person's names, GT1-5 address, GT1-6 telecom, GT1-11
	 * the person's relationship code, GT1-12 its id with the social security number root, GT1-13/14 start and end
	 * date, GT1-21 the guarantor organization's name and GT1-36 the person's first language.
	 */
	public static void convertGT1(Message msg, List<COCTMT670000UV04GuarantorRole> guarantorRoles, HL7v2MapperConfiguration mapperConfiguration) throws HL7Exception {
		if(guarantorRoles == null)
			return;
		int rep = 0;
		for(COCTMT670000UV04GuarantorRole role: guarantorRoles) {
			Segment gt1 = (Segment) msg.get("GT1", rep++);
			Terser.set(gt1, 1, 0, 1, 1, String.valueOf(rep));
			IdentifierSetter.setIds(gt1, 2, 0, role.getId());
			if(role.getAddr() != null)
				AddressSetter.setAddress(gt1, 5, 0, role.getAddr(), mapperConfiguration.getStreetTag());
			if(role.getTelecom() != null)
				TelecomSetter.setTelecoms(gt1, 6, Arrays.asList(role.getTelecom()), mapperConfiguration.isUseMultipleTelecomFields(), mapperConfiguration.isUseUnformattedTelephoneNumber());
			Terser.set(gt1, 13, 0, 1, 1, CodeSetter.getTime(role.getEffectiveTime(), true));
			Terser.set(gt1, 14, 0, 1, 1, CodeSetter.getTime(role.getEffectiveTime(), false));
			COCTMT670000UV04GuarantorPerson person = role.getGuarantorPerson() == null ? null : role.getGuarantorPerson().getValue();
			if(person != null) {
				NameSetter.setNames(gt1, 3, person.getName());
				if(person.getAsPersonalRelationship() != null)
					CodeSetter.setCode(gt1, 11, 0, person.getAsPersonalRelationship().getCode());
				II ssn = IdentifierSetter.findId(person.getId(), mapperConfiguration.getSocialSecurityNumberRoot());
				if(ssn != null)
					Terser.set(gt1, 12, 0, 1, 1, ssn.getExtension());
				if(!person.getGuarantorLanguage().isEmpty())
					CodeSetter.setCode(gt1, 36, 0, person.getGuarantorLanguage().get(0).getLanguageCode());
			}
			COCTMT670000UV04GuarantorOrganization organization = role.getGuarantorOrganization() == null ? null : role.getGuarantorOrganization().getValue();
			if(organization != null && organization.getName() != null)
				NameSetter.setOrganizationNames(gt1, 21, Arrays.asList(organization.getName()));
		}
	}
}
