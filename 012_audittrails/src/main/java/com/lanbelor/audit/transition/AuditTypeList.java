package com.lanbelor.audit.transition;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of one repeating part of the audit message; each *List class of this package
 * extends it for its own item type.
 */
public abstract class AuditTypeList<T> {

	private final List<T> items = new ArrayList<T>();

	public int getSize() {
		return items.size();
	}

	public T get(int index) {
		return items.get(index);
	}

	public void add(T item) {
		items.add(item);
	}
}
