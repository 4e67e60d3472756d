package com.welbenex.etp.transaction.api;

/**
 * The Document service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface Document extends TransactionService {

	void destroy(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void create(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void insert(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void retrieve(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void set(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
