/*
 * Stand-in for the maker's code-system framework: the class model, which maps the element names of a
 * configuration file to the classes the loader instantiates for them.
 */
package com.lanbelor.codesystem.define;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class COBClassModel {
	private static final COBClassModel INSTANCE = new COBClassModel();

	private final Map<String, Class<?>> classes = new ConcurrentHashMap<>();
	private volatile Class<?> defaultClass;

	private COBClassModel() {
	}

	public static COBClassModel instance() {
		return INSTANCE;
	}

	public void addClassDef(String name, Class<?> clazz, String description) {
		classes.put(name, clazz);
	}

	/** The class registered for an element name, else the default class (null if none is set). */
	public Class<?> classFor(String name) {
		Class<?> c = classes.get(name);
		return c != null ? c : defaultClass;
	}

	/** The class of elements whose name is not registered. */
	public void defaultClass(Class<?> clazz) {
		this.defaultClass = clazz;
	}
}
