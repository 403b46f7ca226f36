package com.lanbelor.hl7v3.ws.interfaces;

/** Implemented by ENXP (so EnGiven, EnFamily, EnPrefix, EnSuffix, EnDelimiter). */
public interface EntityNamePart extends TextContent {
    String getPartType();
}
