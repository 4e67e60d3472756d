package com.welbenex.etp.transaction.api;

/**
 * The DateTime service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface DateTime extends TransactionService {

	void askTimeAbstime(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void formatTime(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
