/*
 * Stand-in for the maker's service framework ("susi"): a store-and-forward handler. It keeps a copy
 * of the request in an in-memory queue and returns at once; the queue posts it to the handler's WSE
 * child and retries (attributes retries, default 3, and retryDelay in ms, default 1000) until
 * isSuccess accepts the answer.
 */
package com.lanbelor.susi.soap.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.handler.SOAPExecutionHandler;
import com.lanbelor.susi.soap.SoapPoster;
import com.lanbelor.susi.soap.SusiSoapService;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.soap.SOAPMessage;

public class SoapQueueHandler<T extends SusiSoapTransactionInstance> extends SOAPExecutionHandler<T> {
	private static final ScheduledExecutorService QUEUE = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "susi-soap-queue");
		t.setDaemon(true);
		return t;
	});

	private WSE wse;
	private int retries;
	private int retryDelay;

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		wse = new IteratorCOBImpl<WSE>(WSE.class, handler().getChilds()).iterator().next();
		if (wse == null) {
			throw new CodeSystemException("no WSE in " + handler().buildCfgHierarchyInfo());
		}
		retries = handler().getAttrValInt("retries", 3);
		retryDelay = handler().getAttrValInt("retryDelay", 1000);
	}

	/** Whether the queued transaction, with the answer as its response, is delivered. */
	protected boolean isSuccess(T trans) throws SException {
		return trans.data().soapRspMessage() != null;
	}

	@Override
	public HandlerTerminationCondition execute(T trans) throws SException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			trans.data().soapRqMessage().writeTo(out);
			Entry e = new Entry(out.toByteArray(), trans.data().contentType(), trans.data().soapActionRqStr(), (SusiSoapService) trans.service());
			trans.stl().info("queued " + e.action + " for " + wse.url());
			QUEUE.execute(() -> attempt(e));
		} catch (Exception ex) {
			throw new SException(SExceptionInfoSoap.UnableToProcessSoapRq, "unable to queue: " + ex, handler().buildCfgHierarchyInfo(), ex);
		}
		return HandlerTerminationCondition.CONTINUE;
	}

	@SuppressWarnings("unchecked")
	private void attempt(Entry e) {
		e.attempts++;
		STL stl = e.service.newStl(STLAction.Action_Transaction);
		boolean done = false;
		try {
			SusiSoapTransactionData data = new SusiSoapTransactionData(e.rq, e.contentType, e.action);
			SusiSoapTransactionInstance qt = e.service.newTransaction(stl, data);
			qt.actHandlerExecuted(handler());
			SOAPMessage rsp = SoapPoster.post(wse.URL(), data.soapRqMessage(), data.soapVersion(), e.action, null, null);
			data.soapRspMessage(rsp);
			qt.requestPhase(false);
			done = isSuccess((T) qt);
		} catch (Exception ex) {
			stl.warn("queued " + e.action + ", attempt " + e.attempts + " failed", ex);
		}
		if (done) {
			stl.info("queued " + e.action + " delivered to " + wse.url() + " after " + e.attempts + " attempt(s)");
		} else if (e.attempts < retries) {
			stl.info("queued " + e.action + " not delivered, retry in " + retryDelay + " ms");
			QUEUE.schedule(() -> attempt(e), retryDelay, TimeUnit.MILLISECONDS);
		} else {
			stl.error("queued " + e.action + " not delivered after " + e.attempts + " attempts, given up");
		}
		stl.commitCatched();
	}

	private static final class Entry {
		final byte[] rq;
		final String contentType;
		final String action;
		final SusiSoapService service;
		int attempts;

		Entry(byte[] rq, String contentType, String action, SusiSoapService service) {
			this.rq = rq;
			this.contentType = contentType;
			this.action = action;
			this.service = service;
		}
	}
}
