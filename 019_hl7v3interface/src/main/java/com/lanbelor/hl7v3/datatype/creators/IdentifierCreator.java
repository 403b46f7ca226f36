package com.lanbelor.hl7v3.datatype.creators;

import com.lanbelor.hl7v3.util.JaxbTree;
import com.lanbelor.hl7v3.ws.common.II;

/**
 * Creates HL7 v3 instance identifiers.
 */
public class IdentifierCreator {

	/**
	 * @return an II, or null when root and extension are both null
	 */
	public static II createIdentifier(String root, String extension) {
		return createIdentifier(root, extension, null, II.class);
	}

	/**
	 * @return an II, or null when root and extension are both null
	 */
	public static II createIdentifier(String root, String extension, String assigningAuthorityName) {
		return createIdentifier(root, extension, assigningAuthorityName, II.class);
	}

	/**
	 * @return an identifier of the given type, or null when root and extension are both null
	 */
	public static <T extends II> T createIdentifier(String root, String extension, String assigningAuthorityName, Class<T> type) {
		T ret = null;
		if (root != null || extension != null) {
			ret = JaxbTree.create(type);
			ret.setRoot(root);
			ret.setExtension(extension);
			ret.setAssigningAuthorityName(assigningAuthorityName);
		}
		return ret;
	}
}
