package com.welbenex.etp.transaction.tn3270.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one pool of worker threads of the server: accepted connections, terminal input and the
 * periodic tasks run on it.
 */
public final class ThreadPool {

	private static final ThreadPool INSTANCE = new ThreadPool();

	/**
	 * A cached pool starts a new thread whenever no idle one is free, so a long task never waits
	 * behind another.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private ThreadPool() {
	}

	public static ThreadPool getInstance() {
		return INSTANCE;
	}

	public void execute(Runnable task) {
		executor.execute(task);
	}

	/**
	 * Tasks already handed in still run; tasks handed in afterwards are rejected.
	 */
	public void shutdown() {
		executor.shutdown();
	}
}
