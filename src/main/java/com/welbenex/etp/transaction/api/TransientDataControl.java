package com.welbenex.etp.transaction.api;

/**
 * The TransientDataControl service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface TransientDataControl extends TransactionService {

	void delete(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void read(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void write(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
