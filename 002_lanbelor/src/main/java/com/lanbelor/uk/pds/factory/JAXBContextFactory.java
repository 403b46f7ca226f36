/*
 * Caches JAXB contexts in a concurrent map, one per bound class, behind one shared instance. A
 * context is built on the first request for its class and then reused.
 */
package com.lanbelor.uk.pds.factory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Keeps one JAXBContext per bound class; contexts are thread-safe and costly to create.
 */
public class JAXBContextFactory {

	private static final JAXBContextFactory INSTANCE = new JAXBContextFactory();

	private final ConcurrentMap<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<>();

	private JAXBContextFactory() {
	}

	public static JAXBContextFactory getInstance() {
		return INSTANCE;
	}

	public JAXBContext getJaxBContext(Class<?> cls) throws JAXBException {
		JAXBContext ctx = contexts.get(cls);
		if (ctx == null) {
			ctx = JAXBContext.newInstance(cls);
			// When two threads miss at the same time, both build a context and putIfAbsent stores
			// only the first. Each call still returns the context it built itself.
			contexts.putIfAbsent(cls, ctx);
		}
		return ctx;
	}
}
