package com.lanbelor.audit.client.conc;

import com.lmax.disruptor.RingBuffer;
import com.lanbelor.audit.client.configuration.cs.ConfigurationInterface;
import com.lanbelor.audit.client.sender.SyslogTransportInterface;

import org.w3c.dom.Document;

/**
 * 
 *         Interface to Disruptor (publish the event)
 * 
 */
public class AuditEventProducer {

	private final RingBuffer<AuditEvent> ringBuffer;

	/**
	 * Constructor
	 * 
	 * @param ringbuffer
	 *            the buffer to be used by the producer
	 */
	public AuditEventProducer(RingBuffer<AuditEvent> ringbuffer) {
		this.ringBuffer = ringbuffer;
	}

	/**
	 * Trigger that calls event the ringBuffer will manage for publishing
	 * 
	 * @param audit
	 *            the Document to be sent
	 * @param transport
	 *            the transport through which the Document will be sent
	 * @param conf
	 *            the audit trail configuration
	 * @param exc
	 *            the AuditExceptionHandler that will be set in case of
	 *            exceptions during sending process
	 */

	public final void onData(Document audit, SyslogTransportInterface transport,
			ConfigurationInterface conf, AuditExceptionHandler exc) {
		// This claims the next slot and waits while the ring is full.
		long sequence = this.ringBuffer.next();

		try {

			AuditEvent event = this.ringBuffer.get(sequence);

			event.set(audit, transport, conf, exc);

		} finally {

			// Publishing in finally ensures a claimed sequence is always published; a gap would
			// stall the consumer at that sequence forever.
			this.ringBuffer.publish(sequence);
		}
	}
}
