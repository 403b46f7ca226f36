/*
 * Writes the QPD of a PIX or PDQ query from its HL7v3 queryByParameter. Public overloads take
 * query or response messages, unwrap the optional queryByParameter and dispatch on its type. A PIX
 * query fills QPD-3 and QPD-4 directly. A PDQ query encodes each non-blank parameter value as an
 * @field^value repetition of QPD-3 and puts scoping organizations into QPD-8. Name and address
 * parts are pulled out of HL7v3 mixed content by element name, and the configured street tag
 * chooses which address part serves as the street.
 */
package com.lanbelor.hl7v3.mapping.v3v2.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.StreetTag;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.IdentifierSetter;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.ADXP;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.ENXP;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.IVLTS;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectAdministrativeGender;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectBirthTime;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectId;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectName;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02MothersMaidenName;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02OtherIDsScopingOrganization;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02ParameterList;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02PatientAddress;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02PatientTelecom;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.PRPAMT201307UV02DataSource;
import com.lanbelor.hl7v3.ws.common.PRPAMT201307UV02PatientIdentifier;
import com.lanbelor.hl7v3.ws.common.PRPAMT201307UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.TEL;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.JAXBElement;

/**
 * Fills the QPD segment from the queryByParameter of a PIX (PRPA_MT201307UV02) or PDQ (PRPA_MT201306UV02)
 * query or query response.
 */
public class QPDConverter {

	/**
	 * PIX overloads ignore the mapper configuration; a missing control act process leaves QPD
	 * untouched, even QPD-1.
	 */
	public static void convertQPD(Segment qpd, PRPAIN201309UV02 msg) throws HL7Exception {
		if(msg.getControlActProcess() != null)
			convertQPD(qpd, value(msg.getControlActProcess().getQueryByParameter()));
	}

	public static void convertQPD(Segment qpd, PRPAIN201310UV02 msg) throws HL7Exception {
		if(msg.getControlActProcess() != null)
			convertQPD(qpd, value(msg.getControlActProcess().getQueryByParameter()));
	}

	/**
	 * PDQ overloads need the configuration only for the street tag used in address parameters.
	 */
	public static void convertQPD(Segment qpd, PRPAIN201305UV02 msg, HL7v2MapperConfiguration mapperConfiguration) throws HL7Exception {
		if(msg.getControlActProcess() != null)
			convertQPD(qpd, value(msg.getControlActProcess().getQueryByParameter()), mapperConfiguration);
	}

	public static void convertQPD(Segment qpd, PRPAIN201306UV02 msg, HL7v2MapperConfiguration mapperConfiguration) throws HL7Exception {
		if(msg.getControlActProcess() != null)
			convertQPD(qpd, value(msg.getControlActProcess().getQueryByParameter()), mapperConfiguration);
	}

	/**
	 * QPD-1 "IHE PIX Query", QPD-2 the query id, QPD-3 the first patient identifier (CX) and QPD-4 one
	 * repetition per data source (CX-4 authority).
	 */
	private static void convertQPD(Segment qpd, PRPAMT201307UV02QueryByParameter query) throws HL7Exception {
		// QPD-1 is set before the null check, so a control act process without queryByParameter
		// still yields a named query.
		Terser.set(qpd, 1, 0, 1, 1, "IHE PIX Query");
		if(query == null)
			return;
		IdentifierSetter.setIdText(qpd, 2, query.getQueryId());
		if(query.getParameterList() == null)
			return;
		// Only the first identifier of the first patientIdentifier with a non-empty value list
		// reaches QPD-3; the rest are dropped.
		for(PRPAMT201307UV02PatientIdentifier patientIdentifier: query.getParameterList().getPatientIdentifier()) {
			if(!patientIdentifier.getValue().isEmpty()) {
				IdentifierSetter.setId(qpd, 3, 0, patientIdentifier.getValue().get(0));
				break;
			}
		}
		// The repetition counter runs across all data sources, so two sources with two ids each
		// fill QPD-4 repetitions 0 to 3, each with only CX-4 set.
		int rep = 0;
		for(PRPAMT201307UV02DataSource dataSource: query.getParameterList().getDataSource()) {
			for(II id: dataSource.getValue())
				IdentifierSetter.setAuthority(qpd, 4, rep++, 4, id);
		}
	}

	/**
	 * QPD-1 "IHE PDQ Query", QPD-2 the query id, QPD-3 one QIP repetition (@field^value) per query parameter
	 * value (name, birth time, gender, address, identifier, mother's maiden name, telecom) and QPD-8 one
	 * repetition per other ids scoping organization (CX-4 authority).
	 */
	private static void convertQPD(Segment qpd, PRPAMT201306UV02QueryByParameter query, HL7v2MapperConfiguration mapperConfiguration) throws HL7Exception {
		Terser.set(qpd, 1, 0, 1, 1, "IHE PDQ Query");
		if(query == null)
			return;
		IdentifierSetter.setIdText(qpd, 2, query.getQueryId());
		PRPAMT201306UV02ParameterList parameters = query.getParameterList();
		if(parameters == null)
			return;
		// One counter spans every parameter kind, and setParameter advances it only for non-blank
		// values, so QPD-3 has no empty repetitions. For example, a name with family "Doe" and no
		// given part, followed by birth time "19800101", yields repetition 0 @PID.5.1.1^Doe and
		// repetition 1 @PID.7.1^19800101.
		int rep = 0;
		for(PRPAMT201306UV02LivingSubjectName name: parameters.getLivingSubjectName()) {
			for(EN value: name.getValue()) {
				rep = setParameter(qpd, rep, "@PID.5.1.1", getPart(value, "family"));
				rep = setParameter(qpd, rep, "@PID.5.2", getPart(value, "given"));
			}
		}
		for(PRPAMT201306UV02LivingSubjectBirthTime birthTime: parameters.getLivingSubjectBirthTime()) {
			for(IVLTS value: birthTime.getValue())
				rep = setParameter(qpd, rep, "@PID.7.1", value.getValue());
		}
		for(PRPAMT201306UV02LivingSubjectAdministrativeGender gender: parameters.getLivingSubjectAdministrativeGender()) {
			for(CE value: gender.getValue())
				rep = setParameter(qpd, rep, "@PID.8", value.getCode());
		}
		for(PRPAMT201306UV02PatientAddress address: parameters.getPatientAddress()) {
			for(AD value: address.getValue()) {
				// Only the STREETNAME tag reads the streetName part; any other setting, or none,
				// reads streetAddressLine.
				boolean streetName = StreetTag.STREETNAME.equals(mapperConfiguration.getStreetTag());
				rep = setParameter(qpd, rep, "@PID.11.1.1", getPart(value, streetName ? "streetName" : "streetAddressLine"));
				rep = setParameter(qpd, rep, "@PID.11.3", getPart(value, "city"));
				rep = setParameter(qpd, rep, "@PID.11.4", getPart(value, "state"));
				rep = setParameter(qpd, rep, "@PID.11.5", getPart(value, "postalCode"));
				rep = setParameter(qpd, rep, "@PID.11.6", getPart(value, "country"));
			}
		}
		for(PRPAMT201306UV02LivingSubjectId id: parameters.getLivingSubjectId()) {
			for(II value: id.getValue()) {
				rep = setParameter(qpd, rep, "@PID.3.1", value.getExtension());
				rep = setParameter(qpd, rep, "@PID.3.4.2", value.getRoot());
				// The ISO type is added only alongside a root and as its own repetition, so one
				// identifier can take up to three repetitions.
				if(value.getRoot() != null)
					rep = setParameter(qpd, rep, "@PID.3.4.3", "ISO");
			}
		}
		for(PRPAMT201306UV02MothersMaidenName mothersMaidenName: parameters.getMothersMaidenName()) {
			for(PN value: mothersMaidenName.getValue())
				rep = setParameter(qpd, rep, "@PID.6.1.1", getPart(value, "family"));
		}
		for(PRPAMT201306UV02PatientTelecom telecom: parameters.getPatientTelecom()) {
			for(TEL value: telecom.getValue()) {
				// The URI scheme picks the target. After stripping "tel:" (4 characters) the rest
				// goes to PID.13.1, and after "mailto:" (7 characters) to PID.13.4. Other schemes
				// and null values are skipped.
				if(value.getValue() != null && value.getValue().startsWith("tel:"))
					rep = setParameter(qpd, rep, "@PID.13.1", value.getValue().substring(4));
				else if(value.getValue() != null && value.getValue().startsWith("mailto:"))
					rep = setParameter(qpd, rep, "@PID.13.4", value.getValue().substring(7));
			}
		}
		// QPD-8 has its own repetition count, restarted at 0 after QPD-3.
		rep = 0;
		for(PRPAMT201306UV02OtherIDsScopingOrganization organization: parameters.getOtherIDsScopingOrganization()) {
			for(II value: organization.getValue())
				IdentifierSetter.setAuthority(qpd, 8, rep++, 4, value);
		}
	}

	/**
	 * Returns the next free repetition: unchanged for a null or whitespace-only value, otherwise
	 * one past the repetition just written, with the field name in component 1 and the value in
	 * component 2.
	 */
	private static int setParameter(Segment qpd, int repetition, String field, String value) throws HL7Exception {
		if(value == null || value.trim().length() == 0)
			return repetition;
		Terser.set(qpd, 3, repetition, 1, 1, field);
		Terser.set(qpd, 3, repetition, 2, 1, value);
		return repetition + 1;
	}

	/**
	 * @return the text of the first part of the name or address with the given element name, or null
	 */
	private static String getPart(List<Serializable> content, String partName) {
		// Plain text in the mixed content is skipped. Only JAXBElement parts are compared by local
		// element name, and the first match holding an ENXP or ADXP wins, so a second part of the
		// same name is never read.
		for(Serializable part: content) {
			if(part instanceof JAXBElement && ((JAXBElement<?>) part).getName().getLocalPart().equals(partName)) {
				Object value = ((JAXBElement<?>) part).getValue();
				if(value instanceof ENXP)
					return ((ENXP) value).getValue();
				if(value instanceof ADXP)
					return ((ADXP) value).getValue();
			}
		}
		// null when no usable part of that name exists, which setParameter treats like a blank
		// value.
		return null;
	}

	/**
	 * EN and AD share the same content scan through these two overloads.
	 */
	private static String getPart(EN name, String partName) {
		return getPart(name.getContent(), partName);
	}

	private static String getPart(AD address, String partName) {
		return getPart(address.getContent(), partName);
	}

	/**
	 * Unwraps the optional queryByParameter element; null makes the private converters stop after
	 * QPD-1.
	 */
	private static <T> T value(JAXBElement<T> element) {
		return element == null ? null : element.getValue();
	}
}
