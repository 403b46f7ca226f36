/*
 * Stand-in for the maker's service framework ("susi"): a daemon service (element DaemonService). From
 * its start until its stop it runs its Handler chain every "interval" ms (attribute, default 60000;
 * the first run at once), each run a DaemonTransactionInstance with its own transaction log.
 */
package com.lanbelor.susi.core.service.daemon;

import com.lanbelor.susi.core.service.SusiBaseServiceImpl;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SusiDaemonService extends SusiBaseServiceImpl {
	private static final long serialVersionUID = 1L;

	private transient ScheduledExecutorService timer;

	@Override
	protected void serviceStart(STL stl) throws Throwable {
		int interval = getAttrValInt("interval", 60000);
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, getKey());
			t.setDaemon(true);
			return t;
		});
		timer.scheduleWithFixedDelay(this::run, 0, interval, TimeUnit.MILLISECONDS);
		stl.info(getKey() + " runs every " + interval + " ms");
	}

	@Override
	protected void serviceStop(STL stl) throws Throwable {
		if (timer != null) {
			timer.shutdownNow();
			timer.awaitTermination(10, TimeUnit.SECONDS);
		}
	}

	private void run() {
		STL stl = newStl(STLAction.Action_Transaction);
		try {
			execute(new DaemonTransactionInstance(this, stl));
		} finally {
			stl.commitCatched();
		}
	}
}
