package com.welbenex.etp.transaction.api;

/**
 * The TDQueueManagement service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface TDQueueManagement extends TransactionService {

	void inquireTdQueue(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void setTdQueue(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void discardTdQueue(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
