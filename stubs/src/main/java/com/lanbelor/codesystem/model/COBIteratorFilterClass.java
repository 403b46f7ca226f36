/*
 * Stand-in for the maker's code-system framework: selects configuration objects by their class.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

public class COBIteratorFilterClass {
	private final Class<?> clazz;

	public COBIteratorFilterClass(Class<?> clazz) {
		this.clazz = clazz;
	}

	public boolean accept(CodeObject cob) {
		return clazz.isInstance(cob);
	}
}
