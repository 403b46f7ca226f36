/*
 * Stand-in for the maker's general purpose utilities: one task of a MultiRunnableContainer; it runs
 * exec on its request and keeps the answer (null when exec threw; the error goes to the log).
 */
package com.lanbelor.generalpurpose.utils.thread;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;

public abstract class BaseMultiRunnable<RQ, RSP> implements Runnable {
	private final String thName;
	private final RQ rq;
	private final STL stl;
	private volatile RSP rsp;

	public BaseMultiRunnable(String thName, RQ rq, STL stl) {
		this.thName = thName;
		this.rq = rq;
		this.stl = stl;
	}

	public abstract RSP exec(RQ rq) throws Throwable;

	@Override
	public void run() {
		try {
			rsp = exec(rq);
		} catch (Throwable e) {
			stl.addException(STLLevel.ERROR, new STLException(e));
		}
	}

	public RSP getRsp() {
		return rsp;
	}

	public String getThName() {
		return thName;
	}
}
