/*
 * Hands out a new Marshaller or Unmarshaller per call over a JAXBContext cached per root class; a
 * context can be shared across threads while marshallers cannot, hence one per call.
 */
package com.lanbelor.upi.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/** Marshallers for the eCH UPI messages; one JAXB context per root class, built once. */
public class MarshallerProvider {

	private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

	/**
	 * On a miss the context is built for the given class and stored under it for later calls.
	 */
	private static JAXBContext context(Class<?> type) throws JAXBException {
		JAXBContext ctx = CONTEXTS.get(type);
		if (ctx == null) {
			ctx = JAXBContext.newInstance(type);
			CONTEXTS.put(type, ctx);
		}
		return ctx;
	}

	public static Unmarshaller getUPIUnmarshaller(Class<?> type) throws JAXBException {
		return context(type).createUnmarshaller();
	}

	public static Marshaller getUPIMarshaller(Class<?> type) throws JAXBException {
		return context(type).createMarshaller();
	}
}
