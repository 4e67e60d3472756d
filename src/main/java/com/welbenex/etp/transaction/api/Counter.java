package com.welbenex.etp.transaction.api;

/**
 * The Counter service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface Counter extends TransactionService {

	void defineCounter(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void getCounter(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void updateCounter(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void deleteCounter(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void rewindCounter(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void queryCounter(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void defineDCounter(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void getDCounter(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void updateDCounter(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void deleteDCounter(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void rewindDCounter(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void queryDCounter(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
