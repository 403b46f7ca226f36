/*
 * Stand-in for the maker's XML library (outside code, not part of this project):
 * a NamespaceContext filled with prefix -> URI pairs.
 */
package com.lanbelor.xml.xpath;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

public class XMLNamespaceResolver implements NamespaceContext {

	private final Map<String, String> namespaces = new Hashtable<>();

	public XMLNamespaceResolver() {
	}

	public XMLNamespaceResolver(Hashtable<String, String> namespaces) {
		this.namespaces.putAll(namespaces);
	}

	public void put(String prefix, String uri) {
		namespaces.put(prefix, uri);
	}

	@Override
	public String getNamespaceURI(String prefix) {
		String uri = namespaces.get(prefix);
		return uri != null ? uri : XMLConstants.NULL_NS_URI;
	}

	@Override
	public String getPrefix(String namespaceURI) {
		return namespaces.entrySet().stream().filter(e -> e.getValue().equals(namespaceURI)).map(Map.Entry::getKey).findFirst().orElse(null);
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		String prefix = getPrefix(namespaceURI);
		return prefix == null ? Collections.emptyIterator() : Collections.singletonList(prefix).iterator();
	}
}
