package com.welbenex.etp.transaction.presentation;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The application's monitor of long-running transaction work: one pool of daemon threads,
 * shut down with the web application.
 */
public final class TimeoutMonitor {

	private static final long SHUTDOWN_WAIT_MILLIS = 5000L;

	/**
	 * Without volatile, another thread could pass the unlocked null check and see a partly
	 * constructed monitor, so the double-checked locking needs it.
	 */
	private static volatile TimeoutMonitor instance;

	private final ThreadPoolExecutor executor;

	private TimeoutMonitor() {
		// The cast holds because newCachedThreadPool builds a ThreadPoolExecutor, whose counters
		// getCompactDiagnostics reads. Threads are made on demand and idle ones are reused.
		executor = (ThreadPoolExecutor) Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "TimeoutMonitor");
			// Daemon threads never keep the JVM alive, even if shutdown is not called.
			t.setDaemon(true);
			return t;
		});
	}

	public static TimeoutMonitor getInstance() {
		if (instance == null) {
			synchronized (TimeoutMonitor.class) {
				if (instance == null) {
					instance = new TimeoutMonitor();
				}
			}
		}
		return instance;
	}

	/**
	 * Stops the monitor: running work is interrupted, and the threads are waited for a few
	 * seconds.
	 */
	public void shutdown() {
		executor.shutdownNow();
		try {
			// This waits at most 5 seconds and ends whether or not every thread has stopped.
			// isShutdownComplete tells which.
			executor.awaitTermination(SHUTDOWN_WAIT_MILLIS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// Restoring the flag lets the caller still see the interrupt.
			Thread.currentThread().interrupt();
		}
	}

	/** True once the monitor is shut down and all its threads have ended. */
	public boolean isShutdownComplete() {
		return executor.isTerminated();
	}

	/** One line of state: shut down or not, threads, active and completed work. */
	public String getCompactDiagnostics() {
		return "shutdown=" + executor.isShutdown() + ", terminated=" + executor.isTerminated() + ", threads=" + executor.getPoolSize()
				+ ", active=" + executor.getActiveCount() + ", completed=" + executor.getCompletedTaskCount();
	}
}
