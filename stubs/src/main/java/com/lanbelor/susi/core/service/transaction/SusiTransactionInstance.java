/*
 * Stand-in for the maker's service framework ("susi"): one transaction run through a service's
 * handler chain, with its log, data, errors, phase (request, or response once a forward answered)
 * and the callbacks that commit or roll back with it.
 */
package com.lanbelor.susi.core.service.transaction;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.SusiBaseServiceImpl;
import com.lanbelor.susi.core.service.handler.SusiHandler;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;

public class SusiTransactionInstance {
	/** Told once when the transaction ends: commit true when it ended without errors, else roll back. */
	public interface CommitRollbackCallBack {
		void commitRollback(boolean commit) throws Exception;
	}

	private final List<CommitRollbackCallBack> commitRollbackCallBacks = new ArrayList<>();
	private final SusiBaseServiceImpl service;
	private final STL stl;
	private final SusiTransactionData data;
	private final List<SException> exceptions = new ArrayList<>();
	private final List<SException> partialExceptions = new ArrayList<>();
	private boolean exceptionsHandled;
	private boolean partialExceptionsHandled;
	private boolean requestPhase = true;
	private SusiHandler actHandler;

	public SusiTransactionInstance(SusiBaseServiceImpl service, STL stl, SusiTransactionData data) {
		this.service = service;
		this.stl = stl;
		this.data = data;
	}

	public SusiBaseServiceImpl service() {
		return service;
	}

	public STL stl() {
		return stl;
	}

	public SusiTransactionData data() {
		return data;
	}

	public List<SException> exceptions() {
		return exceptions;
	}

	public List<SException> partialExceptions() {
		return partialExceptions;
	}

	/** True when there is nothing (left) to handle in exceptions(). */
	public boolean exceptionsHandled() {
		return exceptionsHandled || exceptions.isEmpty();
	}

	public void exceptionsHandled(boolean handled) {
		this.exceptionsHandled = handled;
	}

	public boolean partialExceptionsHandled() {
		return partialExceptionsHandled || partialExceptions.isEmpty();
	}

	public void partialExceptionsHandled(boolean handled) {
		this.partialExceptionsHandled = handled;
	}

	public boolean isRequestPhase() {
		return requestPhase;
	}

	public void requestPhase(boolean requestPhase) {
		this.requestPhase = requestPhase;
	}

	/** The handler that runs (or ran last). */
	public SusiHandler actHandlerExecuted() {
		return actHandler;
	}

	public void actHandlerExecuted(SusiHandler handler) {
		this.actHandler = handler;
	}

	public void addCommitRollbackCallBack(CommitRollbackCallBack callBack) {
		commitRollbackCallBacks.add(callBack);
	}

	/** Called by the service at the end of the transaction; a failing callback is logged. */
	public void commitRollback(boolean commit) {
		for (CommitRollbackCallBack cb : commitRollbackCallBacks) {
			try {
				cb.commitRollback(commit);
			} catch (Exception e) {
				stl.error((commit ? "commit" : "rollback") + " failed", e);
			}
		}
		commitRollbackCallBacks.clear();
	}
}
