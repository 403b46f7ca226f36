package com.lanbelor.audit.client.sender;

import com.lanbelor.audit.client.AuditTrailException;
import com.lanbelor.audit.client.configuration.cs.ConfigurationInterface;
import com.lanbelor.security.ssl.ClientSSLSocket;
import com.lanbelor.security.ssl.ClientVerboseHandshakeListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends audits over TLS to the configured host and port. When queueing is enabled, audits that
 * could not be sent are buffered in the SQLite queue.
 */
public class AuditBuffer {

	/**
	 * The configuration.
	 */
	private ConfigurationInterface conf;
	/**
	 * The log4j log.
	 */
	private static Logger log = LogManager.getLogger(AuditBuffer.class);

	/**
	 * Constructor.
	 * 
	 * @param configuration
	 *                          the configuration object
	 */
	public AuditBuffer(final ConfigurationInterface configuration) {
		super();
		this.conf = configuration;
	}

	/**
	 * Tries to send the audits to the configured host, if an exception occurs it
	 * enqueues them for later processing.
	 * 
	 * @param array
	 *                  the set of audit messages to sent out
	 * @throws AuditTrailException
	 *                                 in case of errors
	 * @throws IOException
	 *                                 if sending fails and audits are not queued
	 */
	public final void send(final ArrayList<AuditInfo> array) throws AuditTrailException, IOException {
		// let's get host and port
		final String host = conf.getHost();
		final int port = conf.getTcpsport();
		final String protocol = "sendTCPS";
		final String HOST_PORT_SEPARATOR = ":";
		log.info(protocol + " to: " + host + HOST_PORT_SEPARATOR + port);
		try {
			final int sizeArrayList = array.size();
			log.debug("Note, that I have to send " + sizeArrayList + " audits");
			final Iterator<AuditInfo> arrayListIterator = array.iterator();
			while (arrayListIterator.hasNext()) {
				final AuditInfo ainfo = arrayListIterator.next();
				transmit(conf, ainfo.getAuditDetails());
				// Each audit is removed right after it is transmitted. This leaves only the unsent
				// ones in the caller's list, which is what the catch block enqueues on failure.
				arrayListIterator.remove();
			}
			// now it's time to look into the DB
			if (conf.isQueueAudits()) {
				final long start = System.currentTimeMillis();

				final AuditDBSQLite db = new AuditDBSQLite(conf);
				// get all audit messages stored
				final AuditInfo[] arr = db.getEntries();
				// if there's something to send
				if (arr.length > 0) {
					log.debug("Size of the audit db is: " + arr.length + " we've something to send.");
					// send them
					for (int i = 0; i < arr.length; i++) {
						final AuditInfo ai = arr[i];
						// send the audit
						transmit(conf, ai.getAuditDetails());
						log.debug("Audit sent, deleting: " + ai.getMD5Key());
						// A queued audit is deleted only after its transmit returns. A failure
						// partway through leaves the remaining rows in the database for the next
						// send.
						db.delete(ai.getMD5Key());
					}
					db.close();
					final long end = System.currentTimeMillis();
					final long duration = end - start;
					log.debug("Sent " + arr.length + " audits in " + duration + " milliseconds");
				} else {
					log.debug("No audit queued and buffered");
				}
			}
		} catch (IOException e) {
			// Without queueing, the IOException propagates and the caller's list still holds every
			// audit not yet sent.
			if (!conf.isQueueAudits()) {
				throw e;
			}
			log.debug("ARR " + host + HOST_PORT_SEPARATOR + port + "is not reachable, queueing the audit. Message is: "
					+ e.getMessage());
			final long start = System.currentTimeMillis();

			// the exception happened, storing the audits not sent yet
			final int mySize = array.size();
			log.debug("An exception occurred. Now I am enqueueing all of them. Size: " + mySize);
			// If the failure came while draining the database, the list is already empty and
			// nothing is stored here. The store method skips keys that are already present.
			for (int u = 0; u < mySize; u++) {
				final AuditInfo ai = array.get(u);
				inQueue(ai);
			}
			final long end = System.currentTimeMillis();
			final long duration = end - start;
			log.debug("Stored an audit for " + host + HOST_PORT_SEPARATOR + port + " in the DB in " + duration);
		}
	}

	/**
	 * Opens a fresh TLS connection per audit, limited to the single configured protocol and the
	 * configured cipher suites. The socket is closed in finally, even when the write fails.
	 */
	private void transmit(final ConfigurationInterface conf, final byte[] audit) throws IOException {
		final ClientSSLSocket client = new ClientSSLSocket();
		final String[] suites = new String[conf.getCiphersuite().size()];
		conf.getCiphersuite().toArray(suites);
		client.setProtocols(new String[] { conf.getTlsProtocol() });
		SSLSocket sslclientsocket = null;
		try {
			sslclientsocket = (SSLSocket) client.init(conf.getTcpsport(), conf.getHost(), suites, conf.getMyKeystore(),
					conf.getMyKeystorePassword(), conf.getMyTruststore(), null);
			final HandshakeCompletedListener hcl = new ClientVerboseHandshakeListener();
			sslclientsocket.addHandshakeCompletedListener(hcl);

			sslclientsocket.getOutputStream().write(audit);

			sslclientsocket.getOutputStream().flush();
		} finally {
			if (sslclientsocket != null) {
				sslclientsocket.close();
			}
		}
	}

	/**
	 * Tries to send the audit to the configured host, if an exception occurs it
	 * enqueues it for later processing.
	 * 
	 * @param ai
	 *               the audit details (host, port and say)
	 * @throws AuditTrailException
	 *                                 in case of errors
	 * @throws IOException
	 *                                 if sending fails and audits are not queued
	 */
	public final void send(final AuditInfo ai) throws AuditTrailException, IOException {
		final ArrayList<AuditInfo> list = new ArrayList<AuditInfo>();
		list.add(ai);
		send(list);
	}

	/**
	 * Enqueues one of the audit messages for later sending.
	 * 
	 * @param ai
	 *           the audit details (host, port and say)
	 * @throws AuditTrailException
	 *                                 in case of errors
	 */
	private synchronized void inQueue(final AuditInfo ai) throws AuditTrailException {
		// Synchronised on this buffer, so stores through it run one at a time. Each store opens
		// and closes its own connection.
		final AuditDBSQLite db = new AuditDBSQLite(conf);
		db.store(ai);
		db.close();
	}
}
