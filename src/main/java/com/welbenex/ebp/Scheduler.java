package com.welbenex.ebp;

/**
 * Job scheduling: the setting scheduler (yes/on, no/off, or a number of seconds) turns it on and
 * sets how often the initiators are woken to look at their start and stop times and the queue.
 */
public class Scheduler {

	/**
	 * Volatile so isScheduling can read the flag without taking the class lock.
	 */
	private static volatile boolean Scheduling = true;
	private static volatile long IntervalMillis = 0;
	private static long LastCheck = 0;

	/** Reads the scheduler setting again. */
	public static synchronized void reloadConfig() {
		String v = EBP.getPropertyString("scheduler");
		// A missing or blank setting falls to the last branch: scheduling on, with no interval.
		v = v == null ? "" : v.trim().toLowerCase();
		if (v.equals("no") || v.equals("off")) {
			Scheduling = false;
			IntervalMillis = 0;
		} else if (v.matches("[0-9]+")) {
			Scheduling = true;
			// The number is in seconds, for example "30" gives 30000 ms.
			IntervalMillis = Long.parseLong(v) * 1000L;
		} else {
			Scheduling = true;
			IntervalMillis = 0;
		}
	}

	public static boolean isScheduling() {
		return Scheduling;
	}

	/**
	 * Wakes every initiator, so changed start/stop times and settings are seen at once (with an
	 * interval: at most once per interval).
	 */
	public static synchronized void checkScheduling() {
		if (!Scheduling)
			return;
		long now = System.currentTimeMillis();
		// With no interval every call wakes the initiators. Otherwise a call within the interval
		// of the last wake does nothing.
		if (IntervalMillis > 0 && now - LastCheck < IntervalMillis)
			return;
		LastCheck = now;
		EBP.wakeInitiators(null);
	}
}
