package com.welbenex.etp.transaction.api;

/**
 * The IntervalControl service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface IntervalControl extends TransactionService {

	void cancel(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void delay(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void post(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void waitEvent(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void retrieve(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void start(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void startAttach(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void startBrExit(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
