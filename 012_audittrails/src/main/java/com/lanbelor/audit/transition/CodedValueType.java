package com.lanbelor.audit.transition;

/**
 * A coded value as the DICOM audit schema writes it: csd-code, codeSystemName and originalText.
 */
public class CodedValueType {

	private String csd_code;

	private String codeSystemName;

	private String originalText;

	public String getCsd_code() {
		return csd_code;
	}

	public void setCsd_code(String code) {
		this.csd_code = code;
	}

	public String getCodeSystemName() {
		return codeSystemName;
	}

	public void setCodeSystemName(String name) {
		this.codeSystemName = name;
	}

	public String getOriginalText() {
		return originalText;
	}

	public void setOriginalText(String text) {
		this.originalText = text;
	}
}
