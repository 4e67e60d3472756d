package com.welbenex.etp.transaction.api;

/**
 * The TaskControl service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface TaskControl extends TransactionService {

	void deq(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void enq(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void suspend(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
