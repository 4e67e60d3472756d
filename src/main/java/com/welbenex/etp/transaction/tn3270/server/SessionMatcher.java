package com.welbenex.etp.transaction.tn3270.server;

/**
 * Selects sessions of a SessionHandler.
 */
public interface SessionMatcher<S extends Session> {

	/**
	 * Called while SessionHandler holds the lock on its session set, so a match must not wait on
	 * that handler.
	 */
	boolean match(S session);
}
