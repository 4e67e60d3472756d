package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * Queues of the SYSTEM protocol, the standard output stream: "system:&lt;name&gt;" prints the
 * items that a task writes when it ends.
 */
public class TransactionQueueFactorySYSTEM extends TransactionQueueFactory {

	@Override
	public TransactionQueue obtainTransactionQueue(String spoolName, TransactionEnvironment env) {
		// The name is ignored and every call returns a new, separate queue.
		return new TransactionQueueSYSTEM();
	}
}
