package com.lanbelor.hl7v3.mapping.v3v2.segments;

/**
 * The location of an error in a v2 message (ERR-2, ERL data type): segment ID, segment sequence, field
 * position, field repetition, component number and sub-component number. A null number is absent.
 */
public class ER7ErrorLocation {

	private String segmentID;
	private Integer segmentSequence;
	private Integer fieldPosition;
	private Integer fieldRepetition;
	private Integer componentNumber;
	private Integer subComponentNumber;

	public String getSegmentID() {
		return segmentID;
	}

	public void setSegmentID(String segmentID) {
		this.segmentID = segmentID;
	}

	public Integer getSegmentSequence() {
		return segmentSequence;
	}

	public void setSegmentSequence(Integer segmentSequence) {
		this.segmentSequence = segmentSequence;
	}

	public Integer getFieldPosition() {
		return fieldPosition;
	}

	public void setFieldPosition(Integer fieldPosition) {
		this.fieldPosition = fieldPosition;
	}

	public Integer getFieldRepetition() {
		return fieldRepetition;
	}

	public void setFieldRepetition(Integer fieldRepetition) {
		this.fieldRepetition = fieldRepetition;
	}

	public Integer getComponentNumber() {
		return componentNumber;
	}

	public void setComponentNumber(Integer componentNumber) {
		this.componentNumber = componentNumber;
	}

	public Integer getSubComponentNumber() {
		return subComponentNumber;
	}

	public void setSubComponentNumber(Integer subComponentNumber) {
		this.subComponentNumber = subComponentNumber;
	}
}
