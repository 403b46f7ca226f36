package com.lanbelor.hl7v3.datatype.creators;

import com.lanbelor.hl7v3.util.JaxbTree;
import com.lanbelor.hl7v3.ws.common.CD;

/**
 * Creates HL7 v3 coded values (CD and its subtypes).
 */
public class CodeCreator {

	/**
	 * @return a CD with the given code, or null for a null code
	 */
	public static CD createCode(String code) {
		return createCode(code, null, CD.class);
	}

	/**
	 * @return a CD with the given code and code system, or null for a null code
	 */
	public static CD createCode(String code, String codeSystem) {
		return createCode(code, codeSystem, CD.class);
	}

	/**
	 * @return a code of the given type, or null for a null code
	 */
	public static <T extends CD> T createCode(String code, Class<T> type) {
		return createCode(code, null, type);
	}

	/**
	 * @return a code of the given type with the code system, or null for a null code
	 */
	public static <T extends CD> T createCode(String code, String codeSystem, Class<T> type) {
		T ret = null;
		if (code != null) {
			ret = JaxbTree.create(type);
			ret.setCode(code);
			ret.setCodeSystem(codeSystem);
		}
		return ret;
	}
}
