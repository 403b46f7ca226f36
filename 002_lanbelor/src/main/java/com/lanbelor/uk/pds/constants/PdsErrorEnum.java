/*
 * Turns PDS error code strings into enum constants and falls back to UNKNOWN_ERROR_CODE when a
 * code isn't known. fromCode builds its lookup map on the first call, inside a synchronized
 * method.
 */
package com.lanbelor.uk.pds.constants;

import java.util.HashMap;
import java.util.Map;

public class PdsErrorEnum {
    public enum PdsErrorCode {

        DEMOG0001_NO_MATCH_FOUND("DEMOG-0001"),
        DEMOG0007_MULTIPLE_MATCHES_FOUND("DEMOG-0007"),
        DEMOG0017_NHS_NUMBER_SUPERSEDED("DEMOG-0017"),
        DEMOG0022_NHS_NUMBER_INVALID("DEMOG-0022"),
        DEMOG0040_NHS_NUMBER_NOT_VERIFIED("DEMOG-0040"),
        DEMOG0042_NOT_A_NEW_STYLE_NHS_NUMBER("DEMOG-0042"),
        DEMOG9999_GENERIC_ERROR("DEMOG-9999"),

        SMSP_0001_INPUT_PARAMETERS_PROVIDED_TO_SMSP_WERE_NOT_VALID("SMSP-0001"),
        SMSP_0002_RESPONSE_MESSAGE_VALIDATION_ERROR("SMSP-0002"),
        SMSP_0003_DATA_RETRUNED_FROM_LOCAL_STORE_SPINE_UNAVAILABLE("SMSP-0003"),
        SMSP_9999GENERIC_ERROR("SMSP-9999"),

        /**
         * Its code "---" is put in the map like the others, so that string also maps back to this
         * constant.
         */
        UNKNOWN_ERROR_CODE("---");

        /**
         * Stays null until the first fromCode call fills it from values(); reads and creation both
         * happen under the same class lock.
         */
        private static Map<String, PdsErrorCode> codeToEnumMap;

        private final String code;

        PdsErrorCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * For example, fromCode("DEMOG-0017") returns DEMOG0017_NHS_NUMBER_SUPERSEDED.
         * "demog-0017" or null misses the HashMap, which compares exactly, so it returns
         * UNKNOWN_ERROR_CODE instead of null.
         */
        public static synchronized PdsErrorCode fromCode(String code) {

            if (codeToEnumMap == null) {
                codeToEnumMap = new HashMap<>();
                for (PdsErrorCode aEnum : values()) {
                    codeToEnumMap.put(aEnum.getCode(), aEnum);
                }
            }
            PdsErrorCode enumForGivenCode = codeToEnumMap.get(code);
            if (enumForGivenCode == null)
                enumForGivenCode = UNKNOWN_ERROR_CODE;
            return enumForGivenCode;
        }
    }
}
