/*
 * Stand-in for the maker's service framework ("susi"): a service of the configuration. Its Handler
 * children form its chain; execute runs a transaction through it: each handler's execute in order
 * while it returns CONTINUE, a thrown SException goes to exceptions() and the error path, and at the
 * end unhandled errors (then partial errors) go to handleExceptions.
 */
package com.lanbelor.susi.core.service;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.susi.core.resource.SusiResourceImpl;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.SusiHandler;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.translog.log.msg.SLog;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLType;

import java.io.Serializable;
import java.util.List;

public class SusiBaseServiceImpl extends SusiResourceImpl implements SusiService {
	private static final long serialVersionUID = 1L;

	/** The answer to the host's alive check. */
	public static class StatusAliveRsp implements Serializable {
		private static final long serialVersionUID = 1L;
		private final boolean alive;
		private final String text;

		public StatusAliveRsp(boolean alive, String text) {
			this.alive = alive;
			this.text = text;
		}

		public boolean isAlive() {
			return alive;
		}

		public String text() {
			return text;
		}
	}

	private transient List<SusiHandler> handlers;
	private transient volatile boolean started;

	@Override
	public void afterLoadCS() throws CodeSystemException {
		handlers = new IteratorCOBImpl<SusiHandler>(SusiHandler.class, getChilds()).getList();
	}

	protected void serviceStart(STL stl) throws Throwable {
	}

	protected void serviceStop(STL stl) throws Throwable {
	}

	public STL newStl(STLAction action) {
		return new SLog(STLType.Backend, STLDevice.SGW, STLActor.MPI, new STLActorInstance(getKey()), action);
	}

	/** Called by the host. */
	public void start() throws Throwable {
		STL stl = newStl(STLAction.Action_StartService);
		try {
			serviceStart(stl);
			started = true;
		} finally {
			stl.commitCatched();
		}
	}

	/** Called by the host. */
	public void stop() throws Throwable {
		STL stl = newStl(STLAction.Action_StopService);
		try {
			started = false;
			serviceStop(stl);
		} finally {
			stl.commitCatched();
		}
	}

	public StatusAliveRsp alive(STL stl, SusiService service) throws SException {
		return new StatusAliveRsp(started, service.getKey() + (started ? " is alive" : " is not started"));
	}

	/** Logs the errors; services that answer them override this. */
	public HandlerTerminationCondition handleExceptions(SusiTransactionInstance trans, boolean partialErrors) throws SException {
		for (SException e : partialErrors ? trans.partialExceptions() : trans.exceptions()) {
			trans.stl().addException(STLLevel.ERROR, new STLException(e));
		}
		return HandlerTerminationCondition.ERROR_HANDLING_DONE;
	}

	public SExceptionInfo getDefaultExternalableException() {
		return SExceptionInfo.GenericProcessingException;
	}

	/** Attribute returnInternalExceptionInfo: return internal exception infos as they are. */
	public boolean returnInternalExceptionInfo() {
		return getAttrValBool("returnInternalExceptionInfo", false);
	}

	/** Runs the transaction through the chain; true when it ended on the error path. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean execute(SusiTransactionInstance trans) {
		STL stl = trans.stl();
		boolean errorPath = false;
		for (SusiHandler h : handlers) {
			trans.actHandlerExecuted(h);
			SusiHandlerExecutionCallBack cb = h.callBack();
			HandlerTerminationCondition cond;
			stl.startPart(cb.getClass(), h.getKey());
			try {
				cond = cb.execute(trans);
			} catch (SException e) {
				stl.addException(STLLevel.ERROR, new STLException(e));
				trans.exceptions().add(e);
				cond = HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE;
			} catch (RuntimeException e) {
				stl.addException(STLLevel.ERROR, new STLException(e));
				trans.exceptions().add(new SException(SExceptionInfo.GenericProcessingException, String.valueOf(e), h.buildCfgHierarchyInfo(), e));
				cond = HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE;
			} finally {
				stl.stopActPart();
			}
			stl.debug("handler " + h.getKey() + " returned " + cond);
			if (cond != HandlerTerminationCondition.CONTINUE) {
				errorPath = cond == HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE;
				break;
			}
		}
		trans.actHandlerExecuted(null);
		stl.debug(getKey() + ": chain done" + (errorPath ? " on the error path" : ""));
		trans.commitRollback(!errorPath && trans.exceptions().isEmpty());
		try {
			if (!trans.exceptionsHandled()) {
				handleExceptions(trans, false);
				trans.exceptionsHandled(true);
			}
			if (!trans.partialExceptionsHandled()) {
				handleExceptions(trans, true);
				trans.partialExceptionsHandled(true);
			}
		} catch (SException | RuntimeException e) {
			stl.error("error handling failed", e);
			onErrorHandlingFailed(trans, e);
		}
		return errorPath;
	}

	/** Called when handleExceptions itself fails. */
	protected void onErrorHandlingFailed(SusiTransactionInstance trans, Exception e) {
	}
}
