/*
 * Groups fixed strings as enums, each constant carrying one value read through getValue.
 * SUSI_CONFIG values are configuration resource names, and PDS_REQUESTS values are the request
 * type keys that PdsClientBase.run dispatches on. PDS_RESPONSES name the response messages, and
 * CARE_CONNECT and FHIR_NHS hold FHIR profile and identifier system URIs.
 */
package com.lanbelor.uk.pds.constants;

public class Constants {

   public enum SUSI_CONFIG{
        /**
         * PdsClientBase filters its resource by this value, while SoapClient looks up the same
         * "SpinePDS" name as a literal string.
         */
        SPINECLIENTCFG("SpinePDS"),
        FHIRSPINECLIENTCFG("fhirPds"),
        CLIENTSCFG("Clients"),
        NHSAUTHCFG("NHS_AUTH");

        private String value;

        private SUSI_CONFIG(String value){
            this.value = value;
        }

        public String getValue(){
            return this.value;
        }
    }

    /**
     * run compares its requestType with these values using equals, so matching is exact and
     * case-sensitive. VERIFY, GETNHS and GETPATIENT each have a branch there; PDS has none, so a
     * "pds" request returns null.
     */
    public enum PDS_REQUESTS{
        PDS("pds"),
        VERIFY("verify"),
        GETNHS("getnhs"),
        GETPATIENT("getpatient");

        private String value;

        private PDS_REQUESTS(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

    }

    /**
     * There is one response name per request type except PDS.
     */
    public enum PDS_RESPONSES{
        VERIFYRSP("verifyNHSNumberResponse-v1-0"),
        GETNHSRSP("getNHSNumberResponse-v1-0"),
        GETPATIENTRSP("getPatientDetailsResponse-v1-0");

        private String value;

        private PDS_RESPONSES(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    public enum CARE_CONNECT{
        SD_PATIENT("https://fhir.hl7.org.uk/STU3/StructureDefinition/CareConnect-Patient-1"),
        SD_ORG("https://fhir.hl7.org.uk/STU3/StructureDefinition/CareConnect-Organization-1"),
        SD_NHSVERIFICATIONSTATUS("https://fhir.hl7.org.uk/STU3/StructureDefinition/Extension-CareConnect-NHSNumberVerificationStatus-1"),
        CS_NHSVERIFICATIONSTATUS("https://fhir.hl7.org.uk/STU3/CodeSystem/CareConnect-NHSNumberVerificationStatus-1");

        private String value;

        private CARE_CONNECT(String value){
            this.value = value;
        }

        public String getValue(){
            return this.value;
        }
    }

    public enum FHIR_NHS{
        NHS("https://fhir.nhs.uk/Id/nhs-number"),
        ODS("https://fhir.nhs.uk/Id/ods-organization-code");

        private String value;

        private FHIR_NHS(String value){
            this.value = value;
        }

        public String getValue(){
            return this.value;
        }
    }

}
