/*
 * Fills a PatientCreator from one PID segment, using switches and roots from the mapper
 * configuration and handing the structured fields to the address, identifier, name and telecom
 * extractors. Each PID-3 identifier is routed by its root: one that matches a configured other-id
 * domain becomes a person other id under that domain's scoping organization, and any other becomes
 * a patient id. Parsing failures from HAPI and non-numeric birth orders surface as
 * MappingException.
 */
package com.lanbelor.hl7v3.mapping.v2v3.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.StreetTag;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.holder.AsOtherIdDomainHolder;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.MappingUtils;
import com.lanbelor.hl7v3.mapping.v2v3.datatype.AddressExtractor;
import com.lanbelor.hl7v3.mapping.v2v3.datatype.IdentifierExtractor;
import com.lanbelor.hl7v3.mapping.v2v3.datatype.NameExtractor;
import com.lanbelor.hl7v3.mapping.v2v3.datatype.TelecomExtractor;
import com.lanbelor.hl7v3.messages.creators.interfaces.PatientCreator;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.ON;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.TEL;

import java.util.Arrays;
import java.util.List;

/**
 * Maps a PID segment to an HL7 v3 patient.
 */
public class PIDConverter {

	/**
	 * Patient ids from PID-3 (ids of a configured other-id domain become other ids of the person),
	 * names PID-5 (and aliases PID-9 when enabled), birth time PID-7, gender PID-8, addresses PID-11,
	 * home and business telecoms PID-13/PID-14, marital status PID-16, account number PID-18 and
	 * social security number PID-19 (as other ids, under their configured roots), multiple birth
	 * PID-24/PID-25.
	 */
	public static void convertPID(Segment pid, PatientCreator<?> creator, HL7v2MapperConfiguration configuration)
			throws MappingException {
		try {
			MappingUtils.requireNonNull(Arrays.asList(pid, creator, configuration));
			for (II id : IdentifierExtractor.extractIds(pid, 3, II.class)) {
				// An id whose root matches no configured domain, or that has no root at all, stays
				// a patient id.
				AsOtherIdDomainHolder domain = findDomain(configuration, id.getRoot());
				if (domain == null) {
					creator.addPatientId(id);
				}
				else {
					// The scoping organization name is wrapped in an ON only when it is
					// configured; otherwise null is passed.
					ON organizationName = null;
					if (domain.getScopingOrganizationName() != null) {
						organizationName = new ON();
						organizationName.getContent().add(domain.getScopingOrganizationName());
					}
					creator.addPersonOtherIDs(id, IdentifierCreator.createIdentifier(domain.getScopingOrganizationRootID(), null),
							organizationName, null);
				}
			}
			List<String> prefixes = configuration.getAcDegreePrefixValues();
			boolean acDegree = configuration.isAcademicDegreeAsSuffixQualifierMappingEnabled();
			for (PN name : NameExtractor.extractPatientNames(pid, 5, acDegree, prefixes, PN.class))
				creator.addPersonName(name);
			if (configuration.isPatientAliasMappingEnabled()) {
				// Alias names replace any use derived from XPN-7 with P, so every alias is marked
				// as a pseudonym whatever its name type.
				for (PN name : NameExtractor.extractPatientNames(pid, 9, acDegree, prefixes, PN.class)) {
					name.getUse().clear();
					name.getUse().add("P");
					creator.addPersonName(name);
				}
			}
			creator.setPersonBirthTime(Terser.get(pid, 7, 0, 1, 1));
			creator.setPersonAdministrativeGender(Terser.get(pid, 8, 0, 1, 1));
			// Streets go into streetName only when the configured street tag is STREETNAME; any
			// other tag, or null, gives streetAddressLine.
			for (AD address : AddressExtractor.extractAddress(pid, 11, StreetTag.STREETNAME.equals(configuration.getStreetTag())))
				creator.addPersonAddress(address);
			boolean multipleFields = configuration.isUseMultipleTelecomFields();
			boolean unformatted = configuration.isUseUnformattedTelephoneNumber();
			// Home telecoms from PID-13 are added before business telecoms from PID-14, and both
			// use the same format flags.
			for (TEL telecom : TelecomExtractor.extractHomeTelecom(pid, 13, multipleFields, unformatted))
				creator.addPersonTelecom(telecom);
			for (TEL telecom : TelecomExtractor.extractBusinessTelecom(pid, 14, multipleFields, unformatted))
				creator.addPersonTelecom(telecom);
			creator.setPersonMaritalStatus(Terser.get(pid, 16, 0, 1, 1));
			// Account and social security numbers are added only when both the configured root and
			// the field value are present.
			addOtherId(creator, configuration.getAccountNumberRoot(), Terser.get(pid, 18, 0, 1, 1));
			addOtherId(creator, configuration.getSocialSecurityNumberRoot(), Terser.get(pid, 19, 0, 1, 1));
			String multipleBirth = Terser.get(pid, 24, 0, 1, 1);
			// Only Y, in any case, sets the multiple-birth indicator to true; any other non-empty
			// value sets it to false.
			if (multipleBirth != null)
				creator.setPersonMultipleBirthInd("Y".equalsIgnoreCase(multipleBirth));
			String birthOrder = Terser.get(pid, 25, 0, 1, 1);
			// The birth order is trimmed and parsed, e.g. " 2" gives 2; a non-numeric value raises
			// NumberFormatException, which is wrapped below.
			if (birthOrder != null)
				creator.setPersonMultipleBirthOrder(Integer.valueOf(birthOrder.trim()));
		}
		catch (HL7Exception | NumberFormatException e) {
			throw new MappingException(e);
		}
	}

	private static void addOtherId(PatientCreator<?> creator, String root, String extension) {
		if (root != null && extension != null)
			creator.addPersonOtherIDs(IdentifierCreator.createIdentifier(root, extension), null, null, null);
	}

	/**
	 * Returns the first configured domain whose domain root equals the id root, or null when the
	 * root or the domain list is null.
	 */
	private static AsOtherIdDomainHolder findDomain(HL7v2MapperConfiguration configuration, String root) {
		if (root != null && configuration.getAsOtherIdDomains() != null) {
			for (AsOtherIdDomainHolder domain : configuration.getAsOtherIdDomains()) {
				if (root.equals(domain.getDomainRootID()))
					return domain;
			}
		}
		return null;
	}
}
