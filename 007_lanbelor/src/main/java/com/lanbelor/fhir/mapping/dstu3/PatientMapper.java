package com.lanbelor.fhir.mapping.dstu3;

import com.lanbelor.fhir.mapping.DataTypeConverter;
import com.lanbelor.fhir.mapping.FhirUtils;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.interfaces.configuration.IdentityDomain;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7FhirMapperConfiguration;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.TEL;
import com.lanbelor.hl7v3.ws.holders.AddressHolder;
import com.lanbelor.hl7v3.ws.holders.EntityNameHolder;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.hl7.fhir.dstu3.model.Address;
import org.hl7.fhir.dstu3.model.BooleanType;
import org.hl7.fhir.dstu3.model.CodeableConcept;
import org.hl7.fhir.dstu3.model.ContactPoint;
import org.hl7.fhir.dstu3.model.Identifier;
import org.hl7.fhir.dstu3.model.IntegerType;

/**
 * Converts a v3 {@link com.lanbelor.hl7v3.ws.interfaces.Patient} into a FHIR DSTU3 Patient, see
 * <a href="https://www.hl7.org/fhir/STU3/patient-mapping-v3.html">Patient (Version 3)</a><br>
 * 
 * Only basic elements are mapped: identifiers, names, gender, birth date, contacts, addresses, etc.  
 *  
 */
public class PatientMapper {
	/**
	 * Converts a v3 patient, including the person data, into a FHIR patient.
	 * 
	 * @param inPatient v3 patient
	 * @param configuration mapper configuration
	 * @return the FHIR patient, or null if no patient could be created from the ids
	 */
	public static org.hl7.fhir.dstu3.model.Patient convertV3Patient(com.lanbelor.hl7v3.ws.interfaces.Patient inPatient,
			HL7FhirMapperConfiguration configuration) throws Exception {
		// The patient is built from the ids first. Person data is added only when that step
		// returned a patient, so a null result skips all of it.
		org.hl7.fhir.dstu3.model.Patient ret = convertV3Patient(PatientExtractor.extractGroupedIDs(inPatient),
				configuration);
		if (ret != null && inPatient.getPatientPerson() != null && inPatient.getPatientPerson().getValue() != null) {
			for (EN name : inPatient.getPatientPerson().getValue().getName()) {
				org.hl7.fhir.dstu3.model.HumanName tmp = new org.hl7.fhir.dstu3.model.HumanName();
				EntityNameHolder holder = new EntityNameHolder(name);
				if (holder.getFamily() != null) {
					// The family parts are joined with a space. For example, parts "A", "B" give
					// family "A B".
					for (int i = 0; i < holder.getFamily().size(); i++) {
						tmp.setFamily(tmp.hasFamily() ? tmp.getFamily() + " " + holder.getFamily().get(i).getValue() : holder.getFamily().get(i).getValue());
					}
				}
				if (holder.getGiven() != null) {
					for (int i = 0; i < holder.getGiven().size(); i++) {
						tmp.addGiven(holder.getGiven().get(i).getValue());
					}
				}
				if (name.getUse() != null && name.getUse().size() > 0) {

					// Only the first v3 use is mapped. A code missing from NAME_USE_MAPPING yields
					// a null use.
					tmp.setUse(CodeMapping.NAME_USE_MAPPING.get(name.getUse().get(0)));
				}
				ret.getName().add(tmp);
			}
			if (inPatient.getPatientPerson().getValue().getAdministrativeGenderCode() != null) {
				// An unmapped gender code sets the gender to null.
				ret.setGender(CodeMapping.GENDER_MAPPING
						.get(inPatient.getPatientPerson().getValue().getAdministrativeGenderCode().getCode()));
			}
			if (inPatient.getPatientPerson().getValue().getBirthTime() != null) {
				ret.setBirthDate(DataTypeConverter
						.convertHL7Date(inPatient.getPatientPerson().getValue().getBirthTime().getValue()));
			}
			if (inPatient.getPatientPerson().getValue().getTelecom() != null
					&& inPatient.getPatientPerson().getValue().getTelecom().size() > 0) {
				for (TEL tel : inPatient.getPatientPerson().getValue().getTelecom()) {
					ContactPoint cPDt = new ContactPoint();
					// A telecom without a value is skipped. For example, "tel:+41441234567" gives
					// system PHONE and value "+41441234567"; spaces are kept ("tel:+41 44" gives
					// "+41 44"). A web address such as "http://example.org" keeps its whole value.
					// An unknown scheme keeps no system, and a value like "x:1" loses the scheme.
					if (tel.getValue() == null) {
						continue;
					}
					URI url = new URI(tel.getValue().replace(" ", "%20"));
					if(url.getScheme()!= null && CodeMapping.TELECOM_SCHEME_MAPPING.containsKey(url.getScheme())){
						cPDt.setSystem(CodeMapping.TELECOM_SCHEME_MAPPING.get(url.getScheme()));						
					}
					cPDt.setValue(url.isOpaque() ? url.getSchemeSpecificPart() : tel.getValue());
					if (tel.getUse() != null && tel.getUse().size() > 0) {
						cPDt.setUse(CodeMapping.TELECOM_USE_MAPPING.get(tel.getUse().get(0)));
					}
					ret.addTelecom(cPDt);
				}
			}
			if (inPatient.getPatientPerson().getValue().getAddr() != null
					&& inPatient.getPatientPerson().getValue().getAddr().size() > 0) {
				for (AD address : inPatient.getPatientPerson().getValue().getAddr()) {
					AddressHolder addressHolder = new AddressHolder(address);
					Address addr = new Address();
					addr.setCity(addressHolder.getCity());
					addr.setCountry(addressHolder.getCountry());
					addr.setState(addressHolder.getState());
					addr.setPostalCode(addressHolder.getPostalCode());

					// The holder yields a single street line, so at most one line is added.
					if (addressHolder.getStreetAddressLine() != null) {
						addr.addLine(addressHolder.getStreetAddressLine());
					}

					if (addressHolder.getUse() != null && addressHolder.getUse().size() > 0) {
						addr.setUse(CodeMapping.ADDRESS_USE_MAPPING.get(addressHolder.getUse().get(0)));
					}
					ret.getAddress().add(addr);
				}
			}
			// Any other status leaves active unset rather than setting it to false.
			if (inPatient.getStatusCode() != null && "active".equals(inPatient.getStatusCode().getCode())) {
				ret.setActive(true);
			}

			// Communication.language	language	Pat.PatientPerson.LanguageCommunication.languageCode.code
			if (inPatient.getPatientPerson().getValue().getLanguageCommunication() != null
					&& inPatient.getPatientPerson().getValue().getLanguageCommunication().size() > 0
					&& inPatient.getPatientPerson().getValue().getLanguageCommunication().get(0) != null
					&& inPatient.getPatientPerson().getValue().getLanguageCommunication().get(0)
							.getLanguageCode() != null) {
				// Only the first language is used; it goes into Patient.communication, not the
				// resource language.
				ret.addCommunication().getLanguage().addCoding().setCode(inPatient.getPatientPerson().getValue().getLanguageCommunication().get(0)
						.getLanguageCode().getCode());
			}

			// Patient.maritalStatus	code	from Simple Binding marital-status
			// (for example, Widowed)
			if (inPatient.getPatientPerson().getValue().getMaritalStatusCode() != null
					&& inPatient.getPatientPerson().getValue().getMaritalStatusCode().getCode() != null) {
				CodeableConcept code = new CodeableConcept();
				code.addCoding().setCode(inPatient.getPatientPerson().getValue().getMaritalStatusCode().getCode());
				ret.setMaritalStatus(code);
			}
			// Patient.multipleBirth[x],	boolean	Indicator of whether
			// the patient was part of a multiple birth (for example, true)
			if (inPatient.getPatientPerson().getValue().getMultipleBirthInd() != null) {
				ret.setMultipleBirth(new BooleanType(inPatient.getPatientPerson().getValue().getMultipleBirthInd().isValue()));

			}

			// Patient.multipleBirth[x],	integer	Birth order of the patient;
			// overrides the indicator when present
			if (inPatient.getPatientPerson().getValue().getMultipleBirthOrderNumber() != null) {
				ret.setMultipleBirth(new IntegerType(inPatient.getPatientPerson().getValue().getMultipleBirthOrderNumber().getValue()));
			}

		}

		return ret;
	}

	/**
	 * Creates a FHIR patient holding the given ids; the first id of a configured source domain
	 * becomes the resource id.
	 */
	public static org.hl7.fhir.dstu3.model.Patient convertV3Patient(List<II> patIds,
			HL7FhirMapperConfiguration configuration) throws Exception {
		org.hl7.fhir.dstu3.model.Patient ret = null;
		if (patIds != null) {
			// The configuration must list its source domains. Their ids are compared with the
			// identifier roots.
			List<String> domains = configuration.getSourceDomains().stream().map(IdentityDomain::getDomainID)
					.collect(Collectors.toList());
			String resourceId = null;
			List<Identifier> ids = new ArrayList<>();
			for (II id : patIds) {
				// Identifiers lacking a root or an extension are dropped.
				if (id != null && id.getRoot() != null && id.getExtension() != null) {
					Identifier identifier = new Identifier();
					identifier.setSystem("urn:oid:" + id.getRoot());
					identifier.setValue(id.getExtension());

					// Only the first identifier whose root is a source domain supplies the
					// resource id and is marked USUAL. Later matches remain plain identifiers.
					if (resourceId == null && domains.contains(id.getRoot())) {
						resourceId = FhirUtils.encodeResourceId(id);
						identifier.setUse(Identifier.IdentifierUse.USUAL);
					}
					ids.add(identifier);
				}
			}
			// If no source-domain id was found and the configuration requires a resource id, null
			// is returned and the collected identifiers are discarded.
			if (resourceId != null || !configuration.isResourceIdRequired()) {

				ret = new org.hl7.fhir.dstu3.model.Patient();
				if (resourceId != null) {
					// The id carries the "Patient/" type prefix, for example "Patient/" followed
					// by the encoded id.
					ret.setId("Patient/" + resourceId);
				}
				ret.setIdentifier(ids);
			}
		}
		return ret;
	}
}
