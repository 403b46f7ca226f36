package com.lanbelor.hl7v3.ws.interfaces;

import java.io.Serializable;
import java.util.List;
import javax.xml.bind.JAXBElement;

/** Implemented by the generated EN (PN, ON, TN): whole name as one String. */
public interface NameText {
    List<Serializable> getContent();

    /** Text and part values of the name joined by single spaces, or null. */
    default String getValue() {
        StringBuilder sb = new StringBuilder();
        for (Serializable s : getContent()) {
            Object v = (s instanceof JAXBElement) ? ((JAXBElement<?>) s).getValue() : s;
            String t = (v instanceof TextContent) ? ((TextContent) v).getValue()
                     : (v instanceof String ? (String) v : null);
            if (t != null && !t.trim().isEmpty()) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(t.trim());
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
