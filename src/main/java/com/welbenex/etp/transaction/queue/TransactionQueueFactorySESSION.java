package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * The default queue protocol (SESSION): the queues of a terminal user live in the user's HTTP
 * session, so they last from one transaction of the conversation to the next. Without an HTTP
 * session (started tasks, start-up programs) the application's queues are used.
 */
public class TransactionQueueFactorySESSION extends TransactionQueueFactory {

	/** Session attribute holding the session's queues by name. */
	public static final String SESSION_QUEUES = "com.welbenex.etp.transaction.queue.session";

	@Override
	public TransactionQueue obtainTransactionQueue(String spoolName, TransactionEnvironment env) {
		// Requests of one session, or tasks sharing the application's queues, can reach this map
		// together, so lookup and insert run under its lock and one name always yields one queue.
		Map<String, TransactionQueue> queues = queues(env);
		synchronized (queues) {
			TransactionQueue queue = queues.get(spoolName);
			if (queue == null) {
				queue = new TransactionQueueBase();
				queues.put(spoolName, queue);
			}
			return queue;
		}
	}

	@Override
	public boolean exists(String spoolName, TransactionEnvironment env) {
		return queues(env).containsKey(spoolName);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, TransactionQueue> queues(TransactionEnvironment env) {
		HttpSession session = env.getHttpSession();
		if (session == null) {
			return env.getAppTransactionQueues();
		}
		// Locking the session makes the get-or-create of the attribute one step, so concurrent
		// requests of a session share a single map.
		synchronized (session) {
			Map<String, TransactionQueue> queues = (Map<String, TransactionQueue>) session.getAttribute(SESSION_QUEUES);
			if (queues == null) {
				queues = new Hashtable<String, TransactionQueue>();
				session.setAttribute(SESSION_QUEUES, queues);
			}
			return queues;
		}
	}
}
