package com.lanbelor.audit.client.conc;

import com.lmax.disruptor.EventHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * 
 *         Event handler that only drops its own reference to each event
 * 
 */
public class EventGCHandler implements EventHandler<AuditEvent> {

	private static final Logger L = LogManager
			.getLogger(EventGCHandler.class);

	/**
	 * Drop the local reference to the event; the event itself is left
	 * untouched
	 * 
	 * @param event
	 *            the handled event
	 * @param sequence
	 *            the event sequence
	 * @param endOfBatch
	 *            a flag to indicates that the batch is ended
	 */
	@Override
	public final void onEvent(AuditEvent event, long sequence, boolean endOfBatch)
			throws Exception {

		// Assigning null changes only the local parameter. The AuditEvent and its fields stay as
		// they are, still held by the ring slot.
		event = null;
	}

}
