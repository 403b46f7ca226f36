/*
 * Stand-in for the maker's general purpose utilities: runs the added tasks in parallel, at most
 * poolSize at a time, and waits for all of them; iterates the tasks in the order they were added.
 */
package com.lanbelor.generalpurpose.utils.thread;

import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MultiRunnableContainer<RQ, RSP> implements Iterable<BaseMultiRunnable<RQ, RSP>> {
	private final int poolSize;
	private final STL stl;
	private final List<BaseMultiRunnable<RQ, RSP>> tasks = new ArrayList<>();

	public MultiRunnableContainer(int poolSize, STL stl) {
		this.poolSize = poolSize;
		this.stl = stl;
	}

	public void add(BaseMultiRunnable<RQ, RSP> task) {
		tasks.add(task);
	}

	public void waitForAll() throws InterruptedException {
		if (tasks.isEmpty()) {
			return;
		}
		ExecutorService pool = Executors.newFixedThreadPool(Math.min(poolSize, tasks.size()));
		tasks.forEach(pool::execute);
		pool.shutdown();
		pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		stl.debug("MultiRunnableContainer: " + tasks.size() + " tasks done");
	}

	@Override
	public Iterator<BaseMultiRunnable<RQ, RSP>> iterator() {
		return tasks.iterator();
	}
}
