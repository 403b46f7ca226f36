/*
 * Stand-in for the maker's general-purpose HL7 utilities (outside code, not part of this project):
 * a patient id read from or written as an HL7 v2 CX value.
 */
package com.lanbelor.generalpurpose.utils.hl7;

/**
 * A patient id: extension and root (the assigning authority's universal id, an OID), read from an
 * HL7 v2 CX ({@code ext^^^aa&root&ISO}) or written in the XDS form {@code ext^^^&root&ISO}, which
 * has no assigning authority name space.
 */
public class PatIdImpl {

	private final String extension;
	private final String root;

	/**
	 * @param cx an HL7 v2 CX value
	 * @throws Exception when the value has no id (CX.1) or no universal id of the assigning
	 *                   authority (CX.4.2)
	 */
	public PatIdImpl(String cx) throws Exception {
		if (cx == null) {
			throw new Exception("No CX patient id given");
		}
		String[] components = cx.trim().split("\\^", -1);
		String[] authority = components.length > 3 ? components[3].split("&", -1) : new String[0];
		extension = components[0];
		root = authority.length > 1 && !authority[1].isEmpty() ? authority[1] : null;
		if (extension.isEmpty() || root == null) {
			throw new Exception("Not a CX patient id with id and assigning authority: " + cx);
		}
	}

	public PatIdImpl(String extension, String root, String assigningAuthority) {
		this.extension = extension;
		this.root = root;
	}

	public String getExtension() {
		return extension;
	}

	public String getRoot() {
		return root;
	}

	/**
	 * @return the id as XDS CX: {@code ext^^^&root&ISO}
	 */
	public String getXdsCX() {
		return extension + "^^^&" + root + "&ISO";
	}
}
