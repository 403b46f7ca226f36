/*
 * Copies a FHIR DSTU3 Patient into a v3 patient builder by calling the PatientCreator's add and
 * set methods, one field after another: identifiers, names, birth date, gender, addresses,
 * telecoms, marital status, multiple birth and photo. Name and address parts are wrapped as JAXB
 * elements from the shared pixmanager object factory and collected into a PN or AD in a fixed
 * order. Enum values go back to v3 codes through the inverse CodeMapping maps, and a value missing
 * from a map is not set. A null patient or creator makes the call do nothing.
 */
package com.lanbelor.fhir.mapping.dstu3;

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
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.TEL;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.apache.commons.codec.binary.Base64;
import org.hl7.fhir.dstu3.model.Address;
import org.hl7.fhir.dstu3.model.BooleanType;
import org.hl7.fhir.dstu3.model.ContactPoint;
import org.hl7.fhir.dstu3.model.HumanName;
import org.hl7.fhir.dstu3.model.Identifier;
import org.hl7.fhir.dstu3.model.IntegerType;
import org.hl7.fhir.dstu3.model.Patient;
import org.hl7.fhir.dstu3.model.StringType;

public class PatientFhirMapper {

	/**
	 * Keeps only the day: a birth date of 7 March 1980 is formatted as "19800307", in the JVM's
	 * default time zone.
	 */
	private static final String HL7_DATE_FORMAT = "yyyyMMdd";

	public static void convertFhirPatient(Patient patient, PatientCreator<?> patientCreator){
		if(patient != null && patientCreator != null){
			// Patient ID (PID)

			if (patient.getIdentifier() != null) {
				for (Identifier id : patient.getIdentifier()) {
					// The "urn:oid:" text is stripped from the system, so "urn:oid:1.2.3" becomes
					// root "1.2.3"; a null system is passed as null, and an identifier is passed
					// even when its value is null.
					patientCreator.addPatientId(id.getValue(), id.getSystem() != null ? id.getSystem().replace("urn:oid:", "")
							: null, null);

				}
			}
			// Patient Name
			if (patient.getName() != null) {
				for (HumanName name : patient.getName()) {
					// Parts are added in the order prefixes, givens, family, suffixes, which
					// becomes their order inside the PN.
					List<Serializable> nameParts = new ArrayList<>();
					if (name.getPrefix() != null) {
						for (StringType prefix : name.getPrefix()) {
							EnPrefix enPrefix = new EnPrefix();
							enPrefix.setValue(prefix.getValue());
							nameParts.add(ObjectFactories.pixmanagerObjectFactory.createENPrefix(enPrefix));
						}
					}
					
					if (name.getGiven() != null) {
						for (StringType given : name.getGiven()) {
							EnGiven enGiven = new EnGiven();
							enGiven.setValue(given.getValue());
							nameParts.add(ObjectFactories.pixmanagerObjectFactory.createENGiven(enGiven));
						}
					}
					
					if (name.getFamily() != null) {
						EnFamily enFamily = new EnFamily();
						// DSTU3 holds the family name as one string, so at most one family part is
						// added.
						enFamily.setValue(name.getFamily());
						nameParts.add(ObjectFactories.pixmanagerObjectFactory.createENFamily(enFamily));
					}
					
					
					
					JAXBElement<EnSuffix> suffixNamePart = null;
					if (name.getSuffix() != null) {
						for (StringType suffix : name.getSuffix()) {
							// A new suffix element is created in each pass, so each list entry is
							// its own object even though the variable is reused.
							suffixNamePart= ObjectFactories.pixmanagerObjectFactory.createENSuffix(new EnSuffix());
							suffixNamePart.getValue().setValue(suffix.getValue());
							nameParts.add(suffixNamePart);
						}
					}
					// A name with no parts is dropped, even if it has a use.
					if (nameParts.size() > 0) {
						PN v3Name = new PN();
						v3Name.getContent().addAll(nameParts);
						if (name.getUse() != null && CodeMapping.NAME_USE_MAPPING.containsValue( name.getUse()) ) {
							// For example, use OFFICIAL adds v3 code "L" and MAIDEN adds "M"; a
							// use without a key adds nothing.
							v3Name.getUse().add(CodeMapping.NAME_USE_MAPPING.inverse().get(name.getUse()));
						}
						patientCreator.addPersonName(v3Name );
					}
				}
			}
			if (patient.getBirthDate() != null) {
				// A new formatter is built on each call, so no SimpleDateFormat instance, which is
				// not thread-safe, is shared between threads.
				patientCreator.setPersonBirthTime(new SimpleDateFormat(HL7_DATE_FORMAT).format(patient.getBirthDate()));
			}
			if (patient.getGender() != null && CodeMapping.GENDER_MAPPING.containsValue(patient.getGender())){
				patientCreator.setPersonAdministrativeGender(CodeMapping.GENDER_MAPPING.inverse().get(patient.getGender()));
			}
			if (patient.getAddress() != null) {
				for (Address address : patient.getAddress()) {
					List<Serializable> addressParts = new ArrayList<>();
					if (address.getLine() != null) {
						for (StringType streetAddressLine : address.getLine()) {
							AdxpStreetAddressLine data = new AdxpStreetAddressLine();
							data.setValue(streetAddressLine.getValue());
							addressParts.add(ObjectFactories.pixmanagerObjectFactory
									.createADStreetAddressLine(data));
						}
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
					// As with names, an address whose line, city, state, postal code and country
					// are all null is not passed on.
					if (addressParts.size() > 0) {
						AD v3Address = new AD();
						v3Address.getContent().addAll(addressParts);
						if (address.getUse() != null && CodeMapping.ADDRESS_USE_MAPPING.containsValue(address.getUse()) ) {
							v3Address.getUse().add(CodeMapping.ADDRESS_USE_MAPPING.inverse().get(address.getUse()));
						}
						patientCreator.addPersonAddress(v3Address);
					}
				}
			}
			if (patient.getTelecom() != null) {
				for (ContactPoint telecom : patient.getTelecom()) {
					if (telecom.getValue() != null) {
						TEL v3Telecom = new TEL();
						v3Telecom.setValue(telecom.getValue());
						if (telecom.getSystem() != null && CodeMapping.TELECOM_SCHEME_MAPPING.containsValue(telecom.getSystem())){
							String scheme = CodeMapping.TELECOM_SCHEME_MAPPING.inverse().get(telecom.getSystem());
							if (!v3Telecom.getValue().startsWith(scheme)) {
								v3Telecom.setValue(scheme + ":" + v3Telecom.getValue());
							}
						}
						if (telecom.getUse() != null && CodeMapping.TELECOM_USE_MAPPING.containsValue(telecom.getUse()) ) {
							// For example, MOBILE adds "MC" and WORK adds "DIR".
							v3Telecom.getUse().add(CodeMapping.TELECOM_USE_MAPPING.inverse().get(telecom.getUse()));
						}
						patientCreator.addPersonTelecom(v3Telecom);
					}
				}
			}
			if (patient.getMaritalStatus() != null && patient.getMaritalStatus().getCodingFirstRep() != null) {
				// Only the code of the first coding is passed on; its system and display are not.
				patientCreator.setPersonMaritalStatus(patient.getMaritalStatus().getCodingFirstRep().getCode());
			}
			// multipleBirth holds either a boolean or an integer, so at most one of these two
			// branches runs, and none when it is unset.
			if (patient.getMultipleBirth() instanceof BooleanType) {
				patientCreator.setPersonMultipleBirthInd(((BooleanType)patient.getMultipleBirth()).booleanValue());
			}
			if (patient.getMultipleBirth() instanceof IntegerType) {
				patientCreator.setPersonMultipleBirthOrder(((IntegerType)patient.getMultipleBirth()).getValue());
			}
			// Only the first attachment is used, when it holds data (one with only a URL is
			// skipped). Its bytes are sent Base64-encoded together with its content type.
			if (patient.getPhoto() != null && patient.getPhoto().size() >0 && patient.getPhoto().get(0) != null && patient.getPhoto().get(0).getData() != null) {
				// The single-argument encodeBase64 yields unchunked output with no line breaks,
				// and as Base64 output is ASCII the UTF-8 decoding keeps it unchanged.
				patientCreator.setPersonDescription(new String(Base64.encodeBase64((patient.getPhoto().get(0).getData())), StandardCharsets.UTF_8), patient.getPhoto().get(0).getContentType());
			}
		}
	}
}
