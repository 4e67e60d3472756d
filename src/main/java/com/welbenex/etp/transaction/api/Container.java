package com.welbenex.etp.transaction.api;

/**
 * The Container service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface Container extends TransactionService {

	void deleteContainer(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void getContainer(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void putContainer(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void moveContainer(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void startBrowseContainer(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void getNextContainer(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void endBrowseContainer(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
