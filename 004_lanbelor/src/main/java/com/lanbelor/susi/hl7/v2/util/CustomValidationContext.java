/*
 * Builds HAPI's default validation rules, then removes the primitive-type rules for the data types
 * named in a JVM system property, which is read on each construction.
 */
package com.lanbelor.susi.hl7.v2.util;

import ca.uhn.hl7v2.validation.ValidationContext;
import ca.uhn.hl7v2.validation.impl.DefaultValidation;

public class CustomValidationContext extends DefaultValidation implements ValidationContext {

    private static final long serialVersionUID = -1206354349655002431L;

    private static final String VALIDATION_CONTEXT_KEYS_PROPERTY = "com.lanbelor.hl7v2.validation.excluded";

    public CustomValidationContext() {
        // drop the primitive rules of the comma separated data types given in the system property
        String excludedDataTypesValue = System.getProperty(VALIDATION_CONTEXT_KEYS_PROPERTY);
        if (excludedDataTypesValue != null) {
            // Names are not trimmed, so with "ST, TX" the second name is compared with its leading
            // space; the comparison itself ignores case.
            String[] excludedDataTypes = excludedDataTypesValue.split(",");
            for (String excludedDataType : excludedDataTypes) {
                this.getPrimitiveRuleBindings().removeIf(x -> x.getScope().equalsIgnoreCase(excludedDataType));
            }
        }
    }

}
