package com.gensee.room;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A module of the room. Tasks handed to postPool run one at a time, in their order, on the
 * module's own worker thread.
 */
public abstract class AbsModule {

	private ExecutorService pool;

	protected abstract String onGetLogTag();

	protected synchronized void postPool(Runnable task) {
		if (pool == null) {
			pool = Executors.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, onGetLogTag());
				}
			});
		}
		pool.execute(task);
	}

	/**
	 * Ends the worker once its queued tasks have run. A later postPool starts a new one.
	 */
	public synchronized void release() {
		if (pool != null) {
			pool.shutdown();
			pool = null;
		}
	}
}
