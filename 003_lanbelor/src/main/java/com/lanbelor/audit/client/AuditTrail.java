package com.lanbelor.audit.client;

import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.lanbelor.audit.client.conc.AuditClientEventHandler;
import com.lanbelor.audit.client.conc.AuditEvent;
import com.lanbelor.audit.client.conc.AuditEventFactory;
import com.lanbelor.audit.client.conc.AuditEventProducer;
import com.lanbelor.audit.client.conc.AuditExceptionHandler;
import com.lanbelor.audit.client.configuration.cs.ConfigurationInterface;
import com.lanbelor.audit.client.sender.SyslogSender;
import com.lanbelor.audit.client.sender.SyslogTransportInterface;
import com.lanbelor.audit.client.sender.TCPTransport;
import com.lanbelor.audit.client.sender.UDPTransport;
import com.lanbelor.security.signature.xml.XMLDigitalSignature;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Make the magic to operate with an AuditTrail
 * 
 * 
 * 
 *         This is the software abstraction of an Audit Trail
 * 
 */
public final class AuditTrail {

	/**
	 * This is volatile so that the unsynchronized first check in getInstance never sees a partly
	 * built instance.
	 */
	private static volatile AuditTrail instance = null;

	private AuditEventProducer producer;

	/**
	 * 65536 is 2^16, and the Disruptor ring size must be a power of two.
	 */
	private static final int QUEUE_SIZE = 65536;

	private static final Logger L = LogManager
			.getLogger(AuditTrail.class);

	/**
	 * Build an Audit Trail
	 */
	private AuditTrail() {

		L.debug("Starting the audit trail instance");

		// Executor that will be used to construct new threads for consumers

		Executor executor = Executors.newCachedThreadPool();

		// The cast holds because newCachedThreadPool returns a ThreadPoolExecutor. The thread
		// factory is swapped before the Disruptor starts any thread.
		ThreadPoolExecutor tpe = (ThreadPoolExecutor) executor;

		// Daemon threads mean the consumer alone never keeps the JVM running.
		BasicThreadFactory bTfactory = new BasicThreadFactory.Builder()
				.namingPattern("audit-client-%d").daemon(true).build();

		tpe.setThreadFactory(bTfactory);

		tpe.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());

		// The factory for the event

		AuditEventFactory factory = new AuditEventFactory();

		// Specify the size of the ring buffer, must be power of 2.

		int ringBufferSize = AuditTrail.QUEUE_SIZE;

		// The Disruptor below uses the MULTI producer type because send may be called from many
		// threads at once. BlockingWaitStrategy parks the idle consumer instead of spinning.
		L.debug("Starting a disruptor with the following parameters. Factory: "
				+ factory.getClass().getName()
				+ " ringBufferSize "
				+ ringBufferSize);

		// Construct the Disruptor

		Disruptor<AuditEvent> disruptor = new Disruptor<AuditEvent>(factory,
				ringBufferSize, executor, ProducerType.MULTI,
				new BlockingWaitStrategy());

		// Connect the handler

		disruptor.handleEventsWith(new AuditClientEventHandler());

		// Start the Disruptor, starts all threads running

		disruptor.start();

		// Get the ring buffer from the Disruptor to be used for publishing.

		RingBuffer<AuditEvent> ringBuffer = disruptor.getRingBuffer();

		// The producer is built only after start, so nothing is published before the consumer
		// thread is running.
		this.producer = new AuditEventProducer(ringBuffer);
	}

	/**
	 * Try to send an audit trail after having gone through all possible
	 * processing on it
	 * 
	 * @param audit
	 *            the audit trail as represented through a DOM Document
	 * @param transport
	 *            a SyslogTransport object that will be use to send the data
	 * @param conf
	 *            the Configuration object related to this instance of the
	 *            sender
	 * @param excHandler
	 *            the AuditExceptionHandler that will be used in case of
	 *            Exception happens during sending process
	 * @throws IOException
	 *             if something goes wrong on an I/O level
	 * @throws AuditTrailException
	 *             if an error happen on client level
	 */
	public void send(Document audit, SyslogTransportInterface transport,
			ConfigurationInterface conf, AuditExceptionHandler excHandler)
			throws IOException, AuditTrailException {

		// Signing runs before either path, so both send the signed document. A signing failure
		// always throws, whatever isIsthrowexception says.
		Document auditToBeSent = checkIfAuditsHasToBeSigned(conf, audit);

		if (conf.isUseDisruptor()) {

			L.debug("Sending an audit trail with the disruptor");

			// On this path, errors happen later on the consumer thread and reach the caller only
			// through excHandler. With a null handler they are dropped.
			this.producer.onData(auditToBeSent, transport, conf,
					excHandler);

		} else {

			L.debug("Sending an audit trail without the disruptor");

			// A new sender is built per call, and the document element is appended directly,
			// without the string conversion the Disruptor path uses.
			SyslogSender sender = new SyslogSender(transport, conf);

			sender.appendMessage(auditToBeSent.getDocumentElement());
			// Errors from send are swallowed unless isIsthrowexception is set. Errors from
			// appendMessage above are not caught here.
			try {

				sender.send();
			} catch (AuditTrailException e) {

				if (conf.isIsthrowexception()) {
					throw e;
				}
			} catch (IOException e) {

				if (conf.isIsthrowexception()) {
					throw e;
				}
			}
		}
	}

	private Document checkIfAuditsHasToBeSigned(ConfigurationInterface conf,
			Document audit) throws AuditTrailException {

		if (conf.isSigningAudits()) {

			L.debug("The audit has to be signed");

			XMLDigitalSignature dsg = new XMLDigitalSignature();

			try {
				// The signed document returned here replaces audit. The certificate chain passed
				// holds only the signing certificate.
				Document doc = dsg.envelopedSignature(
						new X509Certificate[] { conf.getSigningCertificate() },
						conf.getSigningKey(), audit,
						conf.getSigningAuditsAlgorithm());

				L.debug("Audit Signed successfully");

				return doc;

			} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
					| KeyException | MarshalException
					| XMLSignatureException err) {

				L.error("Audit not signed: " + err.getMessage(), err);

				throw new AuditTrailException(
						"Unable to sign the audit: " + err.getMessage(), err);
			}
		} else {
			// With signing disabled, the same Document passes through unchanged.
			return audit;
		}
	}

	/**
	 * Send an Audit Trail by passing just the related Configuration object
	 * 
	 * @param audit
	 *            the audit trail as represented through a DOM Document
	 * @param conf
	 *            the Configuration object related to this instance of the
	 *            sender
	 * @param excHandler
	 *            the AuditExceptionHandler that will be used in case of
	 *            Exception happens during sending process
	 * @throws IOException
	 *             if something goes wrong on an I/O level
	 * @throws AuditTrailException
	 *             if an error happen on client level
	 */
	public void send(Document audit, ConfigurationInterface conf,
			AuditExceptionHandler excHandler) throws IOException,
			AuditTrailException {

		SyslogTransportInterface transport = null;

		// A new transport is built per call: TCP when isTcpOverTls is set, UDP otherwise.
		if (conf.isTcpOverTls()) {

			transport = new TCPTransport();
		} else {

			transport = new UDPTransport();
		}

		send(audit, transport, conf, excHandler);
	}

	/**
	 * Try to send an Audit Trail by passing A DOM representation of the Audit
	 * and a Configuration object
	 * 
	 * @param audit
	 *            the audit trail as represented through a DOM Document
	 * @param conf
	 *            the Configuration object related to this instance of the
	 *            sender
	 * @throws IOException
	 *             if something goes wrong on an I/O level
	 * @throws AuditTrailException
	 *             if an error happen on client level
	 */
	public void send(Document audit, ConfigurationInterface conf)
			throws IOException, AuditTrailException {

		SyslogTransportInterface transport = null;

		// Same transport choice as the overload above, also built fresh per call.
		if (conf.isTcpOverTls()) {

			transport = new TCPTransport();
		} else {

			transport = new UDPTransport();
		}

		// No exception handler is passed, so failures on the Disruptor path go unreported to the
		// caller.
		send(audit, transport, conf, null);
	}

	/**
	 * Send an audit trail by passing a full SyslogTransport and a
	 * Configuration object
	 * 
	 * @param audit
	 *            the audit trail as represented through a DOM Document
	 * @param transport
	 *            a SyslogTransport object that will be use to send the data
	 * @param conf
	 *            the Configuration object related to this instance of the
	 *            sender
	 */

	public void send(Document audit, SyslogTransportInterface transport,
			ConfigurationInterface conf) throws IOException,
			AuditTrailException {

		// No exception handler is passed, so asynchronous failures are not reported back.
		send(audit, transport, conf, null);
	}

	/**
	 * Request the AuditTrail instance
	 * 
	 * @return an instance of AuditTrail
	 */

	public static AuditTrail getInstance() {

		if (instance == null) {

			synchronized (AuditTrail.class) {

				// This second check under the lock ensures that two threads racing past the first
				// check build only one AuditTrail.
				if (instance == null) {

					instance = new AuditTrail();
				}
			}
		}

		return instance;
	}
}
