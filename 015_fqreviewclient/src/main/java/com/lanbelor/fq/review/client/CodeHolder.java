/*
 * Plain mutable Code implementation that JAXB can marshal, used for the codes sent with a review.
 */
package com.lanbelor.fq.review.client;

import com.lanbelor.fq.review.interfaces.Code;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * FIELD access makes JAXB write the three private fields code, codeSystem and text as elements, so
 * renaming a field changes the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CodeHolder implements Code, Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String codeSystem;
	private String text;

	@Override
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@Override
	public String getCodeSystem() {
		return codeSystem;
	}

	public void setCodeSystem(String codeSystem) {
		this.codeSystem = codeSystem;
	}

	@Override
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
