package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * Queues of the SYSERR protocol, the standard error stream: "syserr:&lt;name&gt;" prints the items
 * that a task writes when it ends.
 */
public class TransactionQueueFactorySYSERR extends TransactionQueueFactory {

	@Override
	public TransactionQueue obtainTransactionQueue(String spoolName, TransactionEnvironment env) {
		// The name is ignored and every call returns a new, separate queue.
		return new TransactionQueueSYSERR();
	}
}
