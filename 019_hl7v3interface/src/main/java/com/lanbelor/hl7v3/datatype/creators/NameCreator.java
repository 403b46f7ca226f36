package com.lanbelor.hl7v3.datatype.creators;

import com.lanbelor.hl7v3.util.JaxbTree;
import com.lanbelor.hl7v3.ws.common.EN;

/**
 * Creates HL7 v3 names given as one text (e.g. organization names).
 */
public class NameCreator {

	/**
	 * @param use the name use (e.g. L), or null
	 * @return a name of the given type, or null for a null text
	 */
	public static <T extends EN> T createName(String text, String use, Class<T> type) {
		T ret = null;
		if (text != null) {
			ret = JaxbTree.create(type);
			ret.getContent().add(text);
			if (use != null)
				ret.getUse().add(use);
		}
		return ret;
	}
}
