/*
 * Sorts the mixed content of one EN name into separate lists of family, given, prefix and suffix
 * parts, and copies its use codes, all filled once by the constructor. Each list keeps its parts
 * in document order. Content of any other kind, such as plain text or delimiter parts, is dropped.
 */
package com.lanbelor.hl7v3.ws.holders;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXBElement;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.EnFamily;
import com.lanbelor.hl7v3.ws.common.EnGiven;
import com.lanbelor.hl7v3.ws.common.EnPrefix;
import com.lanbelor.hl7v3.ws.common.EnSuffix;

/** Splits the mixed content of an EN into its typed parts. */
public class EntityNameHolder {
    private final List<EnFamily> family = new ArrayList<>();
    private final List<EnGiven> given = new ArrayList<>();
    private final List<EnPrefix> prefix = new ArrayList<>();
    private final List<EnSuffix> suffix = new ArrayList<>();
    private final List<String> use = new ArrayList<>();

    public EntityNameHolder(EN name) {
        // A null name leaves all five lists empty instead of failing.
        if (name == null) return;
        use.addAll(name.getUse());
        for (Serializable s : name.getContent()) {
            // Part elements may arrive wrapped in a JAXBElement, so the wrapper is removed before
            // the type tests.
            Object v = s instanceof JAXBElement ? ((JAXBElement<?>) s).getValue() : s;
            if (v instanceof EnFamily) family.add((EnFamily) v);
            else if (v instanceof EnGiven) given.add((EnGiven) v);
            else if (v instanceof EnPrefix) prefix.add((EnPrefix) v);
            else if (v instanceof EnSuffix) suffix.add((EnSuffix) v);
        }
    }

    /**
     * The getters hand out the internal lists themselves, so a caller's edits change this holder.
     */
    public List<EnFamily> getFamily() { return family; }
    public List<EnGiven> getGiven() { return given; }
    public List<EnPrefix> getPrefix() { return prefix; }
    public List<EnSuffix> getSuffix() { return suffix; }
    public List<String> getUse() { return use; }
}
