/*
 * Stand-in for the maker's code-system framework: a code system, i.e. one configuration file loaded
 * into a tree of configuration objects (COBs). The file is XML: each element becomes an object of the
 * class the class model gives for its name (attribute "key" names it, other attributes are its
 * attributes, the text of an element without child elements is its value). "${name}" in the file is
 * replaced by the system property of that name, "${name:default}" by the default when it is not set. Code systems are found by name: loaded ones first,
 * else the file <name>.xml in the directory of system property "susi.cs.dir", else the class path
 * resource /<name>.xml.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CSListener;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemItemNotFoundException;
import com.lanbelor.susi.core.SusiCfg;
import com.lanbelor.susi.core.resource.COBFilter;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CS implements SusiCfg {
	private static final Map<String, CS> LOADED = new ConcurrentHashMap<>();
	private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^{}:$]+)(?::([^{}$]*))?}");

	private final URL source;
	private final List<CSListener> listeners = new CopyOnWriteArrayList<>();
	private volatile String name;
	private volatile CodeObject root;

	private CS(URL source) {
		this.source = source;
	}

	/** Loads (or loads again) the code system of a file and registers it under its root key. */
	public static CS load(Path file) throws CodeSystemException {
		try {
			CS cs = new CS(file.toUri().toURL());
			cs.read();
			LOADED.put(cs.name, cs);
			return cs;
		} catch (java.net.MalformedURLException e) {
			throw new CodeSystemException("bad file " + file, e);
		}
	}

	public static CS forName(String name) throws CodeSystemException {
		CS cs = LOADED.get(name);
		if (cs != null) {
			return cs;
		}
		synchronized (LOADED) {
			cs = LOADED.get(name);
			if (cs == null) {
				URL url = null;
				try {
					Path p = Paths.get(System.getProperty("susi.cs.dir", "."), name + ".xml");
					url = Files.isRegularFile(p) ? p.toUri().toURL() : CS.class.getResource("/" + name + ".xml");
				} catch (java.net.MalformedURLException e) {
					throw new CodeSystemException("bad code system location for " + name, e);
				}
				if (url == null) {
					throw new CodeSystemItemNotFoundException("code system '" + name + "' not found");
				}
				cs = new CS(url);
				cs.read();
				LOADED.put(name, cs);
			}
			return cs;
		}
	}

	/** Reads the file again; the listeners are told before and after. */
	public synchronized void reload() throws CodeSystemException {
		for (CSListener l : listeners) {
			l.reloadStart(this);
		}
		read();
		for (CSListener l : listeners) {
			l.reloadFinihsed(this);
		}
	}

	public Collection<CSListener> listeners() {
		return listeners;
	}

	@Override
	public void addListener(CSListener listener) {
		listeners.add(listener);
	}

	@Override
	public String name() {
		return name;
	}

	public CodeObject root() {
		return root;
	}

	@Override
	public COBFilter filter() {
		return new COBFilter(root);
	}

	private synchronized void read() throws CodeSystemException {
		Element docRoot;
		try (InputStream in = source.openStream()) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			docRoot = dbf.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new CodeSystemException("unable to read code system " + source, e);
		}
		List<CodeObject> all = new ArrayList<>();
		CodeObject newRoot = build(docRoot, null, all);
		this.name = newRoot.getKey();
		for (CodeObject cob : all) {
			cob.afterInitCS();
		}
		for (CodeObject cob : all) {
			cob.afterLoadCS();
		}
		this.root = newRoot;
	}

	/** Builds the object of an element and its children; 'all' gets them children first. */
	private CodeObject build(Element e, CodeObject parent, List<CodeObject> all) throws CodeSystemException {
		String tag = e.getTagName();
		Class<?> clazz = COBClassModel.instance().classFor(tag);
		CodeObject cob;
		try {
			cob = clazz == null ? new com.lanbelor.codesystem.access.CodeItem() : (CodeObject) clazz.getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			throw new CodeSystemException("unable to create '" + tag + "' as " + clazz, ex);
		}
		Map<String, String> attrs = new LinkedHashMap<>();
		NamedNodeMap nm = e.getAttributes();
		for (int i = 0; i < nm.getLength(); i++) {
			attrs.put(nm.item(i).getNodeName(), expand(nm.item(i).getNodeValue()));
		}
		boolean leaf = true;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			leaf &= n.getNodeType() != Node.ELEMENT_NODE;
		}
		String key = attrs.containsKey("key") ? attrs.remove("key") : tag;
		cob.init(this, parent, tag, key, leaf ? expand(e.getTextContent().trim()) : null, attrs);
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				build((Element) n, cob, all);
			}
		}
		all.add(cob);
		return cob;
	}

	/** Replaces ${name} and ${name:default} (innermost first, so a default may hold ${other}). */
	private static String expand(String s) {
		String prev;
		do {
			prev = s;
			Matcher m = PROPERTY.matcher(s);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				String v = System.getProperty(m.group(1), m.group(2));
				m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
			}
			m.appendTail(sb);
			s = sb.toString();
		} while (!s.equals(prev));
		return s;
	}
}
