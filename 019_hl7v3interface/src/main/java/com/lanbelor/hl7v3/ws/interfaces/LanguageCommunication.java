/*
 * Exposes the coded language of one language-communication entry.
 */
package com.lanbelor.hl7v3.ws.interfaces;

import com.lanbelor.hl7v3.ws.common.CE;

public interface LanguageCommunication {
    CE getLanguageCode();
}
