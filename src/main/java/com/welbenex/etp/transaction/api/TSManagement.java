package com.welbenex.etp.transaction.api;

/**
 * The TSManagement service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface TSManagement extends TransactionService {

	void inquireTsQueue(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void setTsQueue(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void inquireTsQName(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void setTSQName(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void inquireTsPool(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void inquireTsModel(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void discardTsModel(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
