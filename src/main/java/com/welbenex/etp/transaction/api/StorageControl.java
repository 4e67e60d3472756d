package com.welbenex.etp.transaction.api;

/**
 * The StorageControl service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface StorageControl extends TransactionService {

	void freeMain(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void getMain(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
