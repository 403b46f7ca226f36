package com.lanbelor.audit.client.conc;

import com.lmax.disruptor.EventHandler;
import com.lanbelor.audit.client.AuditClientUtils;
import com.lanbelor.audit.client.AuditTrailException;
import com.lanbelor.audit.client.configuration.cs.ConfigurationInterface;
import com.lanbelor.audit.client.sender.SyslogSender;
import com.lanbelor.audit.client.sender.SyslogTransportInterface;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/**
 * 
 *         An event handler for Disruptor
 * 
 */

public class AuditClientEventHandler implements EventHandler<AuditEvent> {

	private static final int QUEUELEN = 65536;

	/**
	 * Only the consumer thread that runs this handler touches this queue. It holds the documents
	 * of the current batch until the batch's last event arrives.
	 */
	private ArrayBlockingQueue<Document> abq = null;

	private static final Logger L = LogManager
			.getLogger(AuditClientEventHandler.class);

	/**
	 * Initialize the queue for this handler
	 */
	public AuditClientEventHandler() {

		abq = new ArrayBlockingQueue<Document>(QUEUELEN);
	}

	/**
	 * When an event is fired, send it and purge it
	 * 
	 * @param event
	 *            the Event that will be handled by the handler
	 * @param sequence
	 *            the sequence of the event related to the Disruptor
	 * @param endOfBatch
	 *            true if the batch has ended
	 */

	@Override
	public final void onEvent(AuditEvent event, long sequence, boolean endOfBatch)
			throws Exception {

		// Events before the last of a batch are only queued, and put blocks if 65536 documents are
		// already waiting.
		if (!endOfBatch) {

			L.debug("Not end of the batch, data available, adding on the queue. Seq: "
					+ sequence);

			abq.put(event.get());

		} else if (endOfBatch || this.abq.remainingCapacity() < 2) {

			// There's no more data, or the queue is full, time to send

			L.debug("No more data available, enqueueing and sending. Seq: "
					+ sequence + " buffer remaining capacity is: "
					+ abq.remainingCapacity());

			// The whole batch goes out with the last event's transport and configuration, and only
			// that event's exception handler hears of a failure.
			abq.put(event.get());

			try {

				this.sendAll(event.getTransport(), event.getConfiguration());
			} catch (Exception err) {

				// There was an exception so we have to be sure that the client
				// knows it

				if (event.getAuditExceptionHandler() != null)
					event.getAuditExceptionHandler().setException(err);
				else
					L.error("Unable to send the audits: " + err.getMessage(), err);
			}
		}

		// This releases the Document and the other references so the reused ring slot does not
		// keep them alive.
		event.clear();
	}

	/**
	 * Send all the Documents availables in the queue
	 * 
	 * @param conf
	 *            the Configuration object that will be used to send the data
	 * @throws IOException
	 *             if something goes wrong on an I/O level
	 * @throws AuditTrailException
	 *             if an error happen on client level
	 */
	private void sendAll(SyslogTransportInterface syslogTransport,
			ConfigurationInterface conf) throws IOException,
			AuditTrailException {

		// ArrayBlockingQueue iterators are weakly consistent, so removing each element while
		// iterating is allowed.
		Iterator<Document> queueIterator = this.abq.iterator();

		int i = 0;

		L.debug("Sending all data to configured repository: " + conf.getHost()
				+ ":" + conf.getClientprotocol());

		SyslogSender sender = new SyslogSender(syslogTransport, conf);

		while (queueIterator.hasNext()) {

			Document auditAsDocument = queueIterator.next();

			String auditAsString = AuditClientUtils
					.fromXMLtoString(auditAsDocument);

			sender.appendMessage(auditAsString);

			i++;

			// Each document is removed as it is appended, so the queue is empty before send.
			// Documents from a failed send are not retried.
			this.abq.remove(auditAsDocument);
		}

		sender.send();

		L.debug("Sent: " + i + " audits");
	}
}
