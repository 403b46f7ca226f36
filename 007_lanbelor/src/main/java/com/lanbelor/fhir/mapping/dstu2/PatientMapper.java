/*
 * Converts an HL7 v3 patient into a FHIR DSTU2 Patient resource. The overload taking a list of
 * identifiers builds the bare resource. It turns each complete II into an IdentifierDt and takes
 * the resource id from the first identifier whose root is a configured source domain. The Patient
 * overload calls it first and, only if a resource comes back, copies names, gender, birth date,
 * telecoms, addresses, status, language, marital status and multiple-birth data onto it. The four
 * static tables turn v3 use and gender codes into DSTU2 enums and are shared by every call.
 */
package com.lanbelor.fhir.mapping.dstu2;

import ca.uhn.fhir.model.dstu2.composite.AddressDt;
import ca.uhn.fhir.model.dstu2.composite.ContactPointDt;
import ca.uhn.fhir.model.dstu2.composite.HumanNameDt;
import ca.uhn.fhir.model.dstu2.composite.IdentifierDt;
import ca.uhn.fhir.model.dstu2.resource.Patient;
import ca.uhn.fhir.model.dstu2.valueset.AddressUseEnum;
import ca.uhn.fhir.model.dstu2.valueset.AdministrativeGenderEnum;
import ca.uhn.fhir.model.dstu2.valueset.ContactPointUseEnum;
import ca.uhn.fhir.model.dstu2.valueset.IdentifierUseEnum;
import ca.uhn.fhir.model.dstu2.valueset.MaritalStatusCodesEnum;
import ca.uhn.fhir.model.dstu2.valueset.NameUseEnum;
import ca.uhn.fhir.model.primitive.BooleanDt;
import ca.uhn.fhir.model.primitive.IntegerDt;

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

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

public class PatientMapper {

    /**
     * Lookup tables keyed by v3 code. They are filled only in the static block below and are only
     * read after that. A code with no entry gives null from get, so the matching FHIR field is set
     * to null rather than guessed.
     */
    private static Hashtable<String, AddressUseEnum> ADDRESS_USE_MAPPING = new Hashtable<String, AddressUseEnum>();
    private static Hashtable<String, ContactPointUseEnum> TELECOM_USE_MAPPING = new Hashtable<String, ContactPointUseEnum>();
    private static Hashtable<String, NameUseEnum> NAME_USE_MAPPING = new Hashtable<String, NameUseEnum>();
    private static Hashtable<String, AdministrativeGenderEnum> GENDER_MAPPING = new Hashtable<String, AdministrativeGenderEnum>();

    static {
        //patient resource specific (mapping to FHIR DSTU2)
        GENDER_MAPPING.put("M", AdministrativeGenderEnum.MALE);
        GENDER_MAPPING.put("F", AdministrativeGenderEnum.FEMALE);
        GENDER_MAPPING.put("U", AdministrativeGenderEnum.UNKNOWN);

        NAME_USE_MAPPING.put("L", NameUseEnum.OFFICIAL);
        NAME_USE_MAPPING.put("P", NameUseEnum.NICKNAME);
        NAME_USE_MAPPING.put("C", NameUseEnum.USUAL);
        NAME_USE_MAPPING.put("T", NameUseEnum.TEMP);
        NAME_USE_MAPPING.put("ANON", NameUseEnum.ANONYMOUS);
        NAME_USE_MAPPING.put("OLD", NameUseEnum.OLD);
        NAME_USE_MAPPING.put("M", NameUseEnum.MAIDEN);

        // Several v3 address uses fold into one FHIR value: H, HP and HV all give HOME, while WP,
        // DIR and PUB all give WORK.
        ADDRESS_USE_MAPPING.put("H", AddressUseEnum.HOME);
        ADDRESS_USE_MAPPING.put("HP", AddressUseEnum.HOME);
        ADDRESS_USE_MAPPING.put("HV", AddressUseEnum.HOME);
        ADDRESS_USE_MAPPING.put("WP", AddressUseEnum.WORK);
        ADDRESS_USE_MAPPING.put("DIR", AddressUseEnum.WORK);
        ADDRESS_USE_MAPPING.put("PUB", AddressUseEnum.WORK);
        ADDRESS_USE_MAPPING.put("TMP", AddressUseEnum.TEMPORARY);
        ADDRESS_USE_MAPPING.put("OLD", AddressUseEnum.OLD___INCORRECT);

        // Telecom uses fold the same way as address uses, except that TMP maps to TEMP. There is
        // no OLD entry, so an OLD telecom use looks up null.
        TELECOM_USE_MAPPING.put("H", ContactPointUseEnum.HOME);
        TELECOM_USE_MAPPING.put("HP", ContactPointUseEnum.HOME);
        TELECOM_USE_MAPPING.put("HV", ContactPointUseEnum.HOME);
        TELECOM_USE_MAPPING.put("WP", ContactPointUseEnum.WORK);
        TELECOM_USE_MAPPING.put("DIR", ContactPointUseEnum.WORK);
        TELECOM_USE_MAPPING.put("PUB", ContactPointUseEnum.WORK);
        TELECOM_USE_MAPPING.put("TMP", ContactPointUseEnum.TEMP);
    }


    public static Patient convertV3Patient(com.lanbelor.hl7v3.ws.interfaces.Patient inPatient, HL7FhirMapperConfiguration configuration) throws Exception {
        // The identifier overload decides whether a resource is built at all. It returns null when
        // there are no ids, or when no source-domain id is found and one is required; the
        // demographic data is then skipped and null is returned.
        Patient ret = convertV3Patient(PatientExtractor.extractGroupedIDs(inPatient), configuration);
        if (ret != null && inPatient.getPatientPerson() != null && inPatient.getPatientPerson().getValue() != null) {
            for (EN name : inPatient.getPatientPerson().getValue().getName()) {
                HumanNameDt tmp = new HumanNameDt();
                EntityNameHolder holder = new EntityNameHolder(name);
                // Family and given parts are appended in source order, so a name with two family
                // parts gives a HumanNameDt with two family entries.
                if (holder.getFamily() != null) {
                    for (int i = 0; i < holder.getFamily().size(); i++) {
                        tmp.addFamily(holder.getFamily().get(i).getValue());
                    }
                }
                if (holder.getGiven() != null) {
                    for (int i = 0; i < holder.getGiven().size(); i++) {
                        tmp.addGiven(holder.getGiven().get(i).getValue());
                    }
                }
                // Only the first use code of a name is mapped. For example, uses ["L","P"] give
                // OFFICIAL and P is dropped.
                if (name.getUse() != null && name.getUse().size() > 0) {
                    tmp.setUse(NAME_USE_MAPPING.get(name.getUse().get(0)));
                }
                ret.getName().add(tmp);
            }
            if (inPatient.getPatientPerson().getValue().getAdministrativeGenderCode() != null) {
                ret.setGender(GENDER_MAPPING.get(inPatient.getPatientPerson().getValue().getAdministrativeGenderCode().getCode()));
            }
            if (inPatient.getPatientPerson().getValue().getBirthTime() != null) {
                ret.setBirthDate(DataTypeConverter.convertDate(inPatient.getPatientPerson().getValue().getBirthTime().getValue()));
            }
            // Telecoms are read from the patient itself, not from the person. They are still
            // copied only when the person is present, because this block sits inside that check.
            if (inPatient.getTelecom() != null && inPatient.getTelecom().size() > 0) {
                for (TEL tel : inPatient.getTelecom()) {
                    ContactPointDt cPDt = new ContactPointDt();
                    cPDt.setValue(tel.getValue());
                    if (tel.getUse() != null && tel.getUse().size() > 0) {
                        cPDt.setUse(TELECOM_USE_MAPPING.get(tel.getUse().get(0)));
                    }
                    ret.addTelecom(cPDt);
                }
            }
            if (inPatient.getPatientPerson().getValue().getAddr() != null && inPatient.getPatientPerson().getValue().getAddr().size() > 0) {
                for (AD address : inPatient.getPatientPerson().getValue().getAddr()) {
                    AddressHolder addressHolder = new AddressHolder(address);
                    AddressDt addr = new AddressDt();
                    addr.setCity(addressHolder.getCity());
                    addr.setCountry(addressHolder.getCountry());
                    addr.setState(addressHolder.getState());
                    addr.setPostalCode(addressHolder.getPostalCode());
                    // Only the single street line from the holder is copied, and only when it is
                    // non-null, so an address without one gets no line entry.
                    if (addressHolder.getStreetAddressLine() != null) {
                        addr.addLine(addressHolder.getStreetAddressLine());
                    }
                    if (addressHolder.getUse() != null && addressHolder.getUse().size() > 0) {
                        addr.setUse(ADDRESS_USE_MAPPING.get(addressHolder.getUse().get(0)));
                    }
                    ret.getAddress().add(addr);
                }
            }
            // Any other status code leaves active unset rather than setting it to false.
            if (inPatient.getStatusCode() != null && "active".equals(inPatient.getStatusCode().getCode())) {
                ret.setActive(true);
            }
            if (inPatient.getPatientPerson().getValue().getLanguageCommunication() != null &&
                    inPatient.getPatientPerson().getValue().getLanguageCommunication().size() > 0 &&
                    inPatient.getPatientPerson().getValue().getLanguageCommunication().get(0) != null &&
                    inPatient.getPatientPerson().getValue().getLanguageCommunication().get(0).getLanguageCode() != null) {
                // Only the first language communication is used; it is the patient's communication
                // language, not the language of the resource.
                ret.addCommunication().getLanguage().addCoding().setCode(inPatient.getPatientPerson().getValue().getLanguageCommunication().get(0).getLanguageCode().getCode());
            }
            if (inPatient.getPatientPerson().getValue().getMaritalStatusCode() != null &&
                    inPatient.getPatientPerson().getValue().getMaritalStatusCode().getCode() != null) {
                // The enum is looked up by its code (for example "U" gives UNMARRIED); an unknown
                // code leaves the marital status empty.
                ret.setMaritalStatus(MaritalStatusCodesEnum.forCode(inPatient.getPatientPerson().getValue().getMaritalStatusCode().getCode()));
            }
            if (inPatient.getPatientPerson().getValue().getMultipleBirthInd() != null ) {
                ret.setMultipleBirth(new BooleanDt(inPatient.getPatientPerson().getValue().getMultipleBirthInd().isValue()));
            }
            // Both checks set the same multipleBirth choice field. When the indicator and the
            // order number are both present, the order number is set second and replaces the
            // boolean.
            if (inPatient.getPatientPerson().getValue().getMultipleBirthOrderNumber() != null ) {
                ret.setMultipleBirth(new IntegerDt(inPatient.getPatientPerson().getValue().getMultipleBirthOrderNumber().getValue()));
            }
        }
        return ret;
    }

    /**
     * Returns null when patIds is null, or when no identifier matches a source domain and the
     * configuration requires a resource id. Otherwise returns a Patient holding every complete
     * identifier.
     */
    public static Patient convertV3Patient(List<II> patIds, HL7FhirMapperConfiguration configuration) throws Exception {
        Patient ret = null;
        if (patIds != null) {
            // The domain ids are collected once per call from the configured source domains, so
            // each identifier's root is matched against plain strings.
            List<String> domains = configuration.getSourceDomains().stream().map(IdentityDomain::getDomainID).collect(Collectors.toList());
            String resourceId = null;
            List<IdentifierDt> ids = new ArrayList<IdentifierDt>();
            for (II id : patIds) {
                // Identifiers lacking a root or an extension are dropped entirely: they are
                // neither listed nor considered for the resource id.
                if (id != null && id.getRoot() != null && id.getExtension() != null) {
                    IdentifierDt identifier = new IdentifierDt();
                    // The root OID becomes a URN system. For example, root 1.2.3 with extension
                    // 123 gives system urn:oid:1.2.3 and value 123.
                    identifier.setSystem("urn:oid:" + id.getRoot());
                    identifier.setValue(id.getExtension());
                    // Because resourceId must still be null, the first source-domain identifier in
                    // list order wins; later matches stay in the list but are not marked USUAL.
                    // The id is the url-safe Base64 of the extension, an ampersand and the root,
                    // which parseResourceId in FhirUtils splits back apart.
                    if (resourceId == null && domains.contains(id.getRoot())) {
                        resourceId = FhirUtils.encodeResourceId(id);
                        identifier.setUse(IdentifierUseEnum.USUAL);
                    }
                    ids.add(identifier);
                }
            }
            // When ids are not required, a Patient is still built without an id, so the caller can
            // go on with identifiers and demographics only.
            if (resourceId != null || !configuration.isResourceIdRequired()){
                ret = new Patient();
                if (resourceId != null) {
                    ret.setId("Patient/" + resourceId);
                }
                ret.setIdentifier(ids);
            }
        }
        return ret;
    }
}
