/*
 * JAXB root element for a review sent to the review service. It has setters only; field access
 * lets JAXB read the values when FQReviewConsumer marshals it.
 */
package com.lanbelor.fq.review.client;

import com.lanbelor.fq.review.interfaces.Code;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** A forward-queue case for manual review: the PID segments involved and the codes that caused it. */
@XmlRootElement(name = "review", namespace = FQReviewConsumer.NS)
@XmlAccessorType(XmlAccessType.FIELD)
public class ReviewHolder {

	/**
	 * Each non-null field becomes an element of the same name; JAXB leaves null fields out of the
	 * XML.
	 */
	private Date eventDate;
	private String useCaseID;
	private String stlContextID;
	private String stlMessageID;
	private String organization;
	private String oldDonorPIDSegment;
	private String newPIDSegment;
	private String oldPIDSegment;
	/**
	 * state and selectedAction are bytes, so their values run from -128 to 127 and are written as
	 * numbers, for example -1 as "-1".
	 */
	private byte state;
	private byte selectedAction;
	/**
	 * Each code is written as a repeated code element directly under review, with no wrapper
	 * element; a null list writes none.
	 */
	@XmlElement(name = "code")
	private List<CodeHolder> codes;

	public void setEventDate(Date eventDate) {
		this.eventDate = eventDate;
	}

	public void setUseCaseID(String useCaseID) {
		this.useCaseID = useCaseID;
	}

	public void setStlContextID(String stlContextID) {
		this.stlContextID = stlContextID;
	}

	public void setStlMessageID(String stlMessageID) {
		this.stlMessageID = stlMessageID;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public void setOldDonorPIDSegment(String oldDonorPIDSegment) {
		this.oldDonorPIDSegment = oldDonorPIDSegment;
	}

	public void setNewPIDSegment(String newPIDSegment) {
		this.newPIDSegment = newPIDSegment;
	}

	public void setOldPIDSegment(String oldPIDSegment) {
		this.oldPIDSegment = oldPIDSegment;
	}

	public void setState(byte state) {
		this.state = state;
	}

	public void setSelectedAction(byte selectedAction) {
		this.selectedAction = selectedAction;
	}

	/** Keeps a copy of each code (null: no codes). */
	public void setCodes(List<? extends Code> codes) {
		if (codes == null) {
			this.codes = null;
			return;
		}
		// Copying into CodeHolder lets callers pass any Code implementation while JAXB only has to
		// know CodeHolder. Later changes to the caller's objects do not reach the request.
		this.codes = new ArrayList<>();
		for (Code c : codes) {
			CodeHolder h = new CodeHolder();
			h.setCode(c.getCode());
			h.setCodeSystem(c.getCodeSystem());
			h.setText(c.getText());
			this.codes.add(h);
		}
	}
}
