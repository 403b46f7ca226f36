/*
 * Stand-in for the maker's code-system framework: the configuration objects of a list that are of a
 * given class. Its iterator's next() gives null when nothing (more) matches.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class IteratorCOBImpl<T> implements Iterable<T> {
	private final List<T> list = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public IteratorCOBImpl(Class<?> clazz, Collection<? extends CodeObject> cobs) {
		if (cobs != null) {
			for (CodeObject cob : cobs) {
				if (clazz.isInstance(cob)) {
					list.add((T) cob);
				}
			}
		}
	}

	public List<T> getList() {
		return list;
	}

	@Override
	public Iterator<T> iterator() {
		final Iterator<T> it = list.iterator();
		return new Iterator<T>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public T next() {
				return it.hasNext() ? it.next() : null;
			}
		};
	}
}
