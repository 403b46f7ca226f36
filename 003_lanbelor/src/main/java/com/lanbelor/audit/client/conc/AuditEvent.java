package com.lanbelor.audit.client.conc;

import com.lanbelor.audit.client.configuration.cs.ConfigurationInterface;
import com.lanbelor.audit.client.sender.SyslogTransportInterface;

import org.w3c.dom.Document;

/**
 * 
 * 
 *         The DOM Document as event for the Disruptor
 * 
 */
public class AuditEvent {

	/**
	 * Instances are created up front by the factory and reused per ring slot. set and clear
	 * overwrite every field, so nothing carries over from a previous event.
	 */
	private Document audit;

	private SyslogTransportInterface transport;

	private ConfigurationInterface configuration;

	private AuditExceptionHandler excHandler;

	/**
	 * Set all the fields of this AuditEvent
	 * 
	 * @param myAudit
	 *            the Document to be sent
	 * @param myTransport
	 *            the transport through which the Document will be sent
	 * @param conf
	 *            the audit trail configuration
	 * @param exc
	 *            the AuditExceptionHandler that will be set in case of
	 *            exceptions during sending process
	 */
	public final void set(Document myAudit,
			SyslogTransportInterface myTransport, ConfigurationInterface conf,
			AuditExceptionHandler exc) {

		// These fields are written on the producer thread before publish, and the Disruptor's
		// publish makes the writes visible to the consumer that reads them.
		this.audit = myAudit;
		this.transport = myTransport;
		this.configuration = conf;
		this.excHandler = exc;
	}

	/**
	 * Return the Document related to this AuditEvent
	 * 
	 * @return the DOM representation of the XML to be audit trailed
	 */
	public final Document get() {

		return this.audit;
	}

	/**
	 * Clear the content of the fields of this object
	 */
	public void clear() {

		// The handler calls this after each event. Every getter then returns null until the slot
		// is set again.
		this.audit = null;
		this.transport = null;
		this.configuration = null;
		this.excHandler = null;
	}

	/**
	 * Return the SyslogTransport related to this AuditEvent
	 * 
	 * @return the SyslogTransport related to this AuditEvent
	 */
	public final SyslogTransportInterface getTransport() {

		return this.transport;
	}

	/**
	 * Return the Configuration related to this AuditEvent
	 * 
	 * @return the Configuration related to this AuditEvent
	 */
	public final ConfigurationInterface getConfiguration() {

		return this.configuration;
	}

	/**
	 * Return the AuditExceptionHandler related to this AuditEvent
	 * 
	 * @return the AuditExceptionHandler related to this AuditEvent
	 */
	public final AuditExceptionHandler getAuditExceptionHandler() {
		return this.excHandler;
	}
}
