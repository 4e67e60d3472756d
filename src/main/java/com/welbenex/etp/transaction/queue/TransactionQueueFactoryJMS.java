package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * Queues of the JMS protocol, a JMS destination: "jms:&lt;JNDI name&gt;", with the settings
 * &lt;name&gt;.factory (or jms.default.factory), &lt;name&gt;.name and &lt;name&gt;.password.
 */
public class TransactionQueueFactoryJMS extends TransactionQueueFactory {

	@Override
	public TransactionQueue obtainTransactionQueue(String spoolName, TransactionEnvironment env) {
		// Each call builds a new queue. An empty name is passed on as null rather than as "".
		return new TransactionQueueJMS(spoolName.length() == 0 ? null : spoolName, env);
	}
}
