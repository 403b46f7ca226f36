package com.lanbelor.hl7v3.messages;

import com.lanbelor.hl7v3.ws.common.ObjectFactory;

/**
 * The JAXB object factories of the HL7 v3 actors' messages. All messages share one generated model,
 * so both are factories of com.lanbelor.hl7v3.ws.common.
 */
public class ObjectFactories {

	public static final ObjectFactory pixmanagerObjectFactory = new ObjectFactory();

	public static final ObjectFactory pdqsupplierObjectFactory = pixmanagerObjectFactory;
}
