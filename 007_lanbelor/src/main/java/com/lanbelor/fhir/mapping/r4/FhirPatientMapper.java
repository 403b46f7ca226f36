/*
 * Copies the demographics of a FHIR R4 Patient into an HL7 v3 PatientCreator, which accumulates
 * them; nothing is returned. The three-argument form may first turn the patient's encoded resource
 * id into a patient id. It then hands over to the two-argument form, so that id comes before those
 * taken from the identifiers. Repeating values go in through add calls and single values through
 * set calls. Each coded value (name, address and telecom use, gender, telecom system) is
 * translated through an inverse lookup in CodeMapping, and the lookup is skipped when the FHIR
 * code has no v3 counterpart.
 */
package com.lanbelor.fhir.mapping.r4;

import com.lanbelor.fhir.mapping.FhirUtils;
import com.lanbelor.hl7v3.interfaces.configuration.IdentityDomain;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7FhirMapperConfiguration;
import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.messages.creators.interfaces.PatientCreator;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.AdxpCity;
import com.lanbelor.hl7v3.ws.common.AdxpCountry;
import com.lanbelor.hl7v3.ws.common.AdxpPostalCode;
import com.lanbelor.hl7v3.ws.common.AdxpState;
import com.lanbelor.hl7v3.ws.common.AdxpStreetAddressLine;
import com.lanbelor.hl7v3.ws.common.EnFamily;
import com.lanbelor.hl7v3.ws.common.EnGiven;
import com.lanbelor.hl7v3.ws.common.EnPrefix;
import com.lanbelor.hl7v3.ws.common.EnSuffix;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.TEL;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.hl7.fhir.r4.model.Address;
import org.hl7.fhir.r4.model.BooleanType;
import org.hl7.fhir.r4.model.ContactPoint;
import org.hl7.fhir.r4.model.HumanName;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.IntegerType;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.StringType;

/**
 * Fills an HL7 v3 {@link PatientCreator} from a FHIR R4 Patient: the R4 twin of
 * {@link com.lanbelor.fhir.mapping.dstu3.PatientFhirMapper}, with the codes of {@link CodeMapping}.
 */
public class FhirPatientMapper {

	/**
	 * Day precision only: a birth date of 3 February 1980 is written as "19800203", and any time
	 * of day is dropped.
	 */
	private static final String HL7_DATE_FORMAT = "yyyyMMdd";

	/**
	 * As {@link #convertFhirPatient(Patient, PatientCreator)}; in addition a resource id made by
	 * {@link FhirUtils#encodeResourceId(II)} from an id of one of the configured source domains is
	 * added as patient id when the identifiers do not hold it already.
	 */
	public static void convertFhirPatient(Patient patient, PatientCreator<?> patientCreator, HL7FhirMapperConfiguration configuration) {
		// All three arguments and a resource id part (the part after "Patient/") are needed;
		// otherwise this step is skipped and only the two-argument conversion runs.
		if (patient != null && patientCreator != null && configuration != null && patient.getIdElement().hasIdPart()) {
			II resourceId = FhirUtils.parseResourceId(patient.getIdElement().getIdPart());
			// The id is added only if its root is one of the configured source domain ids and no
			// identifier already carries the same value with system "urn:oid:" plus that root.
			// Example: root 1.2.3, extension Z7, identifiers 1.2.3/A1 and 9.9.9/B2 give ids Z7,
			// A1, B2 in that order; with extension A1 instead nothing is added, so the id is not
			// doubled.
			if (resourceId != null && configuration.getSourceDomains() != null
					&& configuration.getSourceDomains().stream().map(IdentityDomain::getDomainID).anyMatch(resourceId.getRoot()::equals)
					&& patient.getIdentifier().stream().noneMatch(id -> resourceId.getExtension().equals(id.getValue())
							&& ("urn:oid:" + resourceId.getRoot()).equals(id.getSystem()))) {
				patientCreator.addPatientId(resourceId.getExtension(), resourceId.getRoot(), null);
			}
		}
		// Runs in every case, also when the resource id step was skipped or the configuration is
		// null.
		convertFhirPatient(patient, patientCreator);
	}

	public static void convertFhirPatient(Patient patient, PatientCreator<?> patientCreator) {
		// A null patient or creator leaves everything unchanged and raises no error.
		if (patient != null && patientCreator != null) {
			// ids: the "urn:oid:" prefix of the system is removed, so the v3 root is the bare OID
			for (Identifier id : patient.getIdentifier()) {
				// Every occurrence of the prefix is replaced, and a system that is not an OID URN
				// passes through unchanged; a null system gives a null root.
				patientCreator.addPatientId(id.getValue(), id.getSystem() != null ? id.getSystem().replace("urn:oid:", "") : null, null);
			}
			// names: parts in the order prefix, given, family, suffix; a name without parts is dropped
			for (HumanName name : patient.getName()) {
				// Name parts are collected first so that an empty name can be recognised before a
				// PN is created.
				List<Serializable> nameParts = new ArrayList<>();
				for (StringType prefix : name.getPrefix()) {
					EnPrefix enPrefix = new EnPrefix();
					enPrefix.setValue(prefix.getValue());
					nameParts.add(ObjectFactories.pixmanagerObjectFactory.createENPrefix(enPrefix));
				}
				for (StringType given : name.getGiven()) {
					EnGiven enGiven = new EnGiven();
					enGiven.setValue(given.getValue());
					nameParts.add(ObjectFactories.pixmanagerObjectFactory.createENGiven(enGiven));
				}
				// R4 holds a single family string, so at most one family part is added, placed
				// after the given names.
				if (name.getFamily() != null) {
					EnFamily enFamily = new EnFamily();
					enFamily.setValue(name.getFamily());
					nameParts.add(ObjectFactories.pixmanagerObjectFactory.createENFamily(enFamily));
				}
				for (StringType suffix : name.getSuffix()) {
					EnSuffix enSuffix = new EnSuffix();
					enSuffix.setValue(suffix.getValue());
					nameParts.add(ObjectFactories.pixmanagerObjectFactory.createENSuffix(enSuffix));
				}
				if (nameParts.size() > 0) {
					PN v3Name = new PN();
					v3Name.getContent().addAll(nameParts);
					// Checking containsValue first keeps an unmapped or absent use from putting a
					// null into the v3 use list; the name is still added, just without a use.
					if (name.getUse() != null && CodeMapping.NAME_USE_MAPPING.containsValue(name.getUse())) {
						v3Name.getUse().add(CodeMapping.NAME_USE_MAPPING.inverse().get(name.getUse()));
					}
					patientCreator.addPersonName(v3Name);
				}
			}
			if (patient.getBirthDate() != null) {
				// A new formatter per call keeps instances from being shared between threads,
				// since SimpleDateFormat is not thread-safe; it formats in the JVM's default time
				// zone.
				patientCreator.setPersonBirthTime(new SimpleDateFormat(HL7_DATE_FORMAT).format(patient.getBirthDate()));
			}
			// An unmapped or absent gender leaves the v3 gender unset.
			if (patient.getGender() != null && CodeMapping.GENDER_MAPPING.containsValue(patient.getGender())) {
				patientCreator.setPersonAdministrativeGender(CodeMapping.GENDER_MAPPING.inverse().get(patient.getGender()));
			}
			// addresses: an address without parts is dropped
			for (Address address : patient.getAddress()) {
				// Only these five parts are carried over, in the order lines, city, state, postal
				// code, country.
				List<Serializable> addressParts = new ArrayList<>();
				for (StringType streetAddressLine : address.getLine()) {
					AdxpStreetAddressLine data = new AdxpStreetAddressLine();
					data.setValue(streetAddressLine.getValue());
					addressParts.add(ObjectFactories.pixmanagerObjectFactory.createADStreetAddressLine(data));
				}
				if (address.getCity() != null) {
					AdxpCity data = new AdxpCity();
					data.setValue(address.getCity());
					addressParts.add(ObjectFactories.pixmanagerObjectFactory.createADCity(data));
				}
				if (address.getState() != null) {
					AdxpState data = new AdxpState();
					data.setValue(address.getState());
					addressParts.add(ObjectFactories.pixmanagerObjectFactory.createADState(data));
				}
				if (address.getPostalCode() != null) {
					AdxpPostalCode data = new AdxpPostalCode();
					data.setValue(address.getPostalCode());
					addressParts.add(ObjectFactories.pixmanagerObjectFactory.createADPostalCode(data));
				}
				if (address.getCountry() != null) {
					AdxpCountry data = new AdxpCountry();
					data.setValue(address.getCountry());
					addressParts.add(ObjectFactories.pixmanagerObjectFactory.createADCountry(data));
				}
				if (addressParts.size() > 0) {
					AD v3Address = new AD();
					v3Address.getContent().addAll(addressParts);
					if (address.getUse() != null && CodeMapping.ADDRESS_USE_MAPPING.containsValue(address.getUse())) {
						v3Address.getUse().add(CodeMapping.ADDRESS_USE_MAPPING.inverse().get(address.getUse()));
					}
					patientCreator.addPersonAddress(v3Address);
				}
			}
			// telecoms: the value gets the URI scheme of its system as prefix ("tel:+41...")
			for (ContactPoint telecom : patient.getTelecom()) {
				// A contact point without a value is skipped, even when it has a system or use.
				if (telecom.getValue() != null) {
					TEL v3Telecom = new TEL();
					v3Telecom.setValue(telecom.getValue());
					if (telecom.getSystem() != null && CodeMapping.TELECOM_SCHEME_MAPPING.containsValue(telecom.getSystem())) {
						String scheme = CodeMapping.TELECOM_SCHEME_MAPPING.inverse().get(telecom.getSystem());
						// A value that already begins with the scheme is kept as it is, so
						// "tel:+41..." does not become "tel:tel:+41..."; a system without a
						// mapping leaves the value bare.
						if (!v3Telecom.getValue().startsWith(scheme)) {
							v3Telecom.setValue(scheme + ":" + v3Telecom.getValue());
						}
					}
					if (telecom.getUse() != null && CodeMapping.TELECOM_USE_MAPPING.containsValue(telecom.getUse())) {
						v3Telecom.getUse().add(CodeMapping.TELECOM_USE_MAPPING.inverse().get(telecom.getUse()));
					}
					patientCreator.addPersonTelecom(v3Telecom);
				}
			}
			// Only the code of the first coding is passed; its system and any further codings are
			// ignored.
			if (patient.hasMaritalStatus() && patient.getMaritalStatus().hasCoding()) {
				patientCreator.setPersonMaritalStatus(patient.getMaritalStatus().getCodingFirstRep().getCode());
			}
			// multipleBirth is a choice of boolean or integer, so at most one of the two following
			// branches applies; an integer sets the birth order, not the indicator.
			if (patient.getMultipleBirth() instanceof BooleanType) {
				patientCreator.setPersonMultipleBirthInd(((BooleanType) patient.getMultipleBirth()).booleanValue());
			}
			if (patient.getMultipleBirth() instanceof IntegerType) {
				patientCreator.setPersonMultipleBirthOrder(((IntegerType) patient.getMultipleBirth()).getValue());
			}
			// only the first photo: its bytes Base64-encoded, with its content type
			if (patient.hasPhoto() && patient.getPhoto().get(0).hasData()) {
				// hasPhoto guarantees that get(0) exists, and a photo given only by URL has no
				// data, so it is skipped. Base64 output is ASCII, so reading it as UTF-8 loses
				// nothing; the content type may be null.
				patientCreator.setPersonDescription(new String(Base64.encodeBase64(patient.getPhoto().get(0).getData()), StandardCharsets.UTF_8), patient.getPhoto().get(0).getContentType());
			}
		}
	}
}
