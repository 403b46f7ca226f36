/*
 * Stand-in for the maker's XML library: an SVRL (ISO Schematron report) failed-assert.
 */
package com.lanbelor.xml.validation.schematron.svrl;

public class FailedAssert {
	private final String role;
	private final String flag;
	private final String location;
	private final String text;

	public FailedAssert(String role, String flag, String location, String text) {
		this.role = role;
		this.flag = flag;
		this.location = location;
		this.text = text;
	}

	public String getRole() {
		return role;
	}

	public String getFlag() {
		return flag;
	}

	public String getLocation() {
		return location;
	}

	public String getText() {
		return text;
	}
}
