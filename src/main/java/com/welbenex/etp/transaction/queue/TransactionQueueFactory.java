package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * Hands out the queues of one protocol (queue name "proto:name" or the "queue.protocol"
 * setting); the class for protocol X is TransactionQueueFactoryX.
 */
public abstract class TransactionQueueFactory {

	protected TransactionQueueFactory() {
	}

	/**
	 * The queue of that name, created when it does not exist yet.
	 */
	public abstract TransactionQueue obtainTransactionQueue(String spoolName, TransactionEnvironment env);

	/**
	 * Whether the queue exists. A queue that stands outside the platform (a reader, a mailbox, a
	 * JMS destination, an output stream) is there whenever it can be opened.
	 */
	public boolean exists(String spoolName, TransactionEnvironment env) {
		// A subclass whose queues live in a table overrides this. The APP factory looks the name
		// up there instead.
		return true;
	}
}
