package com.lanbelor.hl7v3.ws.interfaces;

import java.io.Serializable;
import java.util.List;

/**
 * Implemented by the generated ED (so ST, SC, ADXP, ENXP and all their part classes):
 * a String view over the mixed content that xjc keeps in BIN.content.
 */
public interface TextContent {
    List<Serializable> getContent();

    /** The text of this value (String parts of the mixed content joined), or null. */
    default String getValue() {
        StringBuilder sb = null;
        for (Serializable s : getContent()) {
            if (s instanceof String) {
                if (sb == null) sb = new StringBuilder();
                sb.append((String) s);
            }
        }
        return sb == null ? null : sb.toString();
    }

    /** Replaces the text (keeps reference/thumbnail child elements). */
    default void setValue(String value) {
        getContent().removeIf(s -> s instanceof String);
        if (value != null) getContent().add(0, value);
    }
}
