/*
 * Stand-in for the maker's code-system framework: one object of a loaded configuration (a COB): an
 * element of the configuration file with its key, text value, attributes and child objects.
 */
package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemItemNotFoundException;
import com.lanbelor.codesystem.model.CS;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CodeObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private String tag;
	private String key;
	private String value;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<CodeObject> childs = new ArrayList<>();
	private CodeObject parent;
	private transient CS cs;

	/** Called by the loader while it builds the tree. */
	public final void init(CS cs, CodeObject parent, String tag, String key, String value, Map<String, String> attributes) {
		this.cs = cs;
		this.parent = parent;
		this.tag = tag;
		this.key = key;
		this.value = value;
		this.attributes.putAll(attributes);
		if (parent != null) {
			parent.childs.add(this);
		}
	}

	/** Called once the whole configuration is loaded, children before their parent. */
	public void afterInitCS() throws CodeSystemException {
	}

	/** Called after every object's afterInitCS, children before their parent. */
	public void afterLoadCS() throws CodeSystemException {
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/** The element name this object was loaded from. */
	public String tag() {
		return tag;
	}

	public CodeObject parent() {
		return parent;
	}

	public CS cs() {
		return cs;
	}

	public List<CodeObject> getChilds() {
		return childs;
	}

	public String getAttrVal(String name) {
		return attributes.get(name);
	}

	public String getAttrVal(String name, String def) {
		String v = attributes.get(name);
		return v != null ? v : def;
	}

	/** The attribute as a comma separated list (entries trimmed), or def split so when it is absent. */
	public List<String> getAttrValStrgList(String name, String def) {
		String v = getAttrVal(name, def);
		List<String> ret = new ArrayList<>();
		if (v != null) {
			for (String s : v.split(",")) {
				ret.add(s.trim());
			}
		}
		return ret;
	}

	/** The text of the child object with the given key (a configured text property), or def. */
	public String getCPText(String key, String def) {
		for (CodeObject c : childs) {
			if (key.equals(c.getKey()) && c.getValue() != null) {
				return c.getValue();
			}
		}
		return def;
	}

	public String getAttrValNotNull(String name) throws CodeSystemException {
		String v = attributes.get(name);
		if (v == null) {
			throw new CodeSystemItemNotFoundException("attribute '" + name + "' missing in " + buildCfgHierarchyInfo());
		}
		return v;
	}

	public Boolean getAttrValBool(String name, boolean def) {
		String v = attributes.get(name);
		return v != null ? Boolean.valueOf(v.trim()) : def;
	}

	public Integer getAttrValInt(String name) throws CodeSystemException {
		String v = getAttrValNotNull(name);
		try {
			return Integer.valueOf(v.trim());
		} catch (NumberFormatException e) {
			throw new CodeSystemException("attribute '" + name + "' is no number in " + buildCfgHierarchyInfo(), e);
		}
	}

	public Integer getAttrValInt(String name, int def) throws CodeSystemException {
		return attributes.containsKey(name) ? getAttrValInt(name) : Integer.valueOf(def);
	}

	/** The child item with the given key, or null. */
	public CodeItem getCI(String key) {
		for (CodeObject c : childs) {
			if (key.equals(c.getKey()) && c instanceof CodeItem) {
				return (CodeItem) c;
			}
		}
		return null;
	}

	/** The child object with the given key, of any class, or null. */
	public CodeObject getCP(String key) {
		for (CodeObject c : childs) {
			if (key.equals(c.getKey())) {
				return c;
			}
		}
		return null;
	}

	public CodeItem getCINotNull(String key) throws CodeSystemException {
		CodeItem ci = getCI(key);
		if (ci == null) {
			throw new CodeSystemItemNotFoundException("item '" + key + "' missing in " + buildCfgHierarchyInfo());
		}
		return ci;
	}

	public boolean ciExists(String key) {
		return getCI(key) != null;
	}

	/** Where this object sits in the configuration: code system and the keys from the root down. */
	public String buildCfgHierarchyInfo() {
		StringBuilder sb = new StringBuilder();
		for (CodeObject o = this; o != null; o = o.parent) {
			sb.insert(0, "/" + o.tag + "[" + o.key + "]");
		}
		return (cs != null ? cs.name() : "") + ":" + sb;
	}

	@Override
	public String toString() {
		return buildCfgHierarchyInfo();
	}
}
