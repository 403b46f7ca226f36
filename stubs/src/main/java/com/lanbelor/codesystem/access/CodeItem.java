/*
 * Stand-in for the maker's code-system framework: a configuration item (the class of every element
 * that the class model does not map to another class).
 */
package com.lanbelor.codesystem.access;

public class CodeItem extends CodeObject {
	private static final long serialVersionUID = 1L;
}
