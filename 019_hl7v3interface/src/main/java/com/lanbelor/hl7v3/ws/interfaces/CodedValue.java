package com.lanbelor.hl7v3.ws.interfaces;

/** Implemented by the generated CD (so CE, CV, CS, ...): its code read as its value. */
public interface CodedValue {
    String getCode();

    default String getValue() {
        return getCode();
    }
}
