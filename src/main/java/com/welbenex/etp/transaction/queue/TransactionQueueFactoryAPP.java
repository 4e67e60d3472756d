/*
 * Keeps one TransactionQueueBase per spool name in the environment's application queue map,
 * creating and registering it on the first request so later calls return the same instance. exists
 * only checks the map and creates nothing.
 */
package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * Obtains application-level transaction queues, creating them on first use.
 * 
 */
public class TransactionQueueFactoryAPP extends TransactionQueueFactory
{
	public static final String QUEUE = "queue.app.";
		
	@Override
	public TransactionQueue obtainTransactionQueue(String spoolName, TransactionEnvironment env)
	{
		TransactionQueue queue = env.getAppTransactionQueues().get(spoolName);
		if (queue != null)
		{
			return queue;
		}
		queue = new TransactionQueueBase();
		env.getAppTransactionQueues().put(spoolName, queue);
		return queue;
	}

	@Override
	public boolean exists(String spoolName, TransactionEnvironment env)
	{
		return env.getAppTransactionQueues().containsKey(spoolName);
	}
	
}
