package com.lanbelor.hl7v3.mapping.v2v3.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.datatype.creators.FindCandidatesQueryByParameterCreator;
import com.lanbelor.hl7v3.datatype.creators.GetIdentifiersQueryByParameterCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.StreetTag;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.MappingUtils;
import com.lanbelor.hl7v3.mapping.v2v3.datatype.AddressExtractor;
import com.lanbelor.hl7v3.mapping.v2v3.datatype.IdentifierExtractor;
import com.lanbelor.hl7v3.messages.creators.FindCandidatesCreator;
import com.lanbelor.hl7v3.messages.creators.GetIdentifiersCreator;
import com.lanbelor.hl7v3.ws.common.II;

import java.util.Arrays;

/**
 * Maps a QPD segment to the query of an HL7 v3 query. The query id is QPD-2 under the query root.
 */
public class QPDConverter {

	public static void convertQPD(Segment qpd, GetIdentifiersCreator creator, String queryRoot) throws MappingException {
		MappingUtils.requireNonNull(Arrays.asList(qpd, creator));
		convertQPD(qpd, creator.getQueryByParameterCreator(), queryRoot);
	}

	/**
	 * PIX query: the patient id is QPD-3 (CX), the domains asked for are the assigning authorities
	 * of the QPD-4 repetitions.
	 */
	public static void convertQPD(Segment qpd, GetIdentifiersQueryByParameterCreator creator, String queryRoot) throws MappingException {
		try {
			MappingUtils.requireNonNull(Arrays.asList(qpd, creator));
			creator.setQueryId(IdentifierCreator.createIdentifier(queryRoot, Terser.get(qpd, 2, 0, 1, 1)));
			creator.addPatientIdentifier(IdentifierExtractor.extractId(qpd, 3, 0, II.class));
			for (int rep = 0; rep < qpd.getField(4).length; rep++) {
				String root = Terser.get(qpd, 4, rep, 4, 2);
				if (root == null)
					root = Terser.get(qpd, 4, rep, 4, 1);
				creator.addDataSource(IdentifierCreator.createIdentifier(root, null));
			}
		}
		catch (HL7Exception e) {
			throw new MappingException(e);
		}
	}

	public static void convertQPD(Segment qpd, FindCandidatesCreator creator, String queryRoot, HL7v2MapperConfiguration mapperConfiguration) throws MappingException {
		MappingUtils.requireNonNull(Arrays.asList(qpd, creator));
		convertQPD(qpd, creator.getQueryByParameterCreator(), queryRoot, mapperConfiguration);
	}

	/**
	 * PDQ query: the QPD-3 repetitions are field/value pairs such as @PID.5.1.1^SMITH. Read are the
	 * patient id (@PID.3.1, with @PID.3.4.2 or @PID.3.4.1 as root), family name (@PID.5.1),
	 * given name (@PID.5.2), birth time (@PID.7), gender (@PID.8) and one address (street @PID.11.1.1,
	 * city @PID.11.3, state @PID.11.4, postal code @PID.11.5, country @PID.11.6). The domains to return
	 * are the assigning authorities of the QPD-8 repetitions.
	 */
	public static void convertQPD(Segment qpd, FindCandidatesQueryByParameterCreator creator, String queryRoot, HL7v2MapperConfiguration mapperConfiguration) throws MappingException {
		try {
			MappingUtils.requireNonNull(Arrays.asList(qpd, creator));
			creator.setQueryId(IdentifierCreator.createIdentifier(queryRoot, Terser.get(qpd, 2, 0, 1, 1)));
			String idExtension = null, idRoot = null, idNamespace = null;
			String[] xad = new String[6];
			for (int rep = 0; rep < qpd.getField(3).length; rep++) {
				String field = Terser.get(qpd, 3, rep, 1, 1);
				String value = Terser.get(qpd, 3, rep, 2, 1);
				if (field == null || value == null)
					continue;
				// name parts may name their first subcomponent (@PID.5.1.1)
				switch (field.startsWith("@PID.5.") && field.length() > 8 ? field.substring(0, 8) : field) {
				case "@PID.3.1":
					idExtension = value;
					break;
				case "@PID.3.4.2":
					idRoot = value;
					break;
				case "@PID.3.4.1":
					idNamespace = value;
					break;
				case "@PID.5.1":
					creator.addLivingSubjectNameFamily(value, true);
					break;
				case "@PID.5.2":
					creator.addLivingSubjectNameGiven(value, true);
					break;
				case "@PID.7":
				case "@PID.7.1":
					creator.addLivingSubjectBirthTime(value);
					break;
				case "@PID.8":
					creator.addLivingSubjectAdministrativeGender(value);
					break;
				case "@PID.11.1":
				case "@PID.11.1.1":
					xad[0] = value;
					break;
				case "@PID.11.3":
				case "@PID.11.4":
				case "@PID.11.5":
				case "@PID.11.6":
					xad[Integer.parseInt(field.substring("@PID.11.".length())) - 1] = value;
					break;
				default:
					break;
				}
			}
			if (idExtension != null)
				creator.addLivingSubjectId(IdentifierCreator.createIdentifier(idRoot != null ? idRoot : idNamespace, idExtension));
			creator.addPatientAddress(AddressExtractor.address(xad, StreetTag.STREETNAME.equals(mapperConfiguration.getStreetTag())));
			for (int rep = 0; rep < qpd.getField(8).length; rep++) {
				String namespace = Terser.get(qpd, 8, rep, 4, 1), root = Terser.get(qpd, 8, rep, 4, 2);
				creator.addOtherIDsScopingOrganization(IdentifierCreator.createIdentifier(root != null ? root : namespace, null, namespace));
			}
		}
		catch (HL7Exception e) {
			throw new MappingException(e);
		}
	}
}
