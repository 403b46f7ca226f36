package com.lanbelor.fq.review.interfaces;

/** A coded reason (code, code system, text) attached to a review. */
public interface Code {

	String getCode();

	String getCodeSystem();

	String getText();
}
