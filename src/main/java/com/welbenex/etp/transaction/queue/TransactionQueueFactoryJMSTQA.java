package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * Queues of the JMSTQA protocol, a JMS destination whose items are counted across tasks:
 * "jmstqa:&lt;JNDI name&gt;", with the settings of the JMS protocol.
 */
public class TransactionQueueFactoryJMSTQA extends TransactionQueueFactory {

	@Override
	public TransactionQueue obtainTransactionQueue(String spoolName, TransactionEnvironment env) {
		// A new queue object on every call. An empty name is passed on as null.
		return new TransactionQueueJMSTQA(spoolName.length() == 0 ? null : spoolName, env);
	}
}
