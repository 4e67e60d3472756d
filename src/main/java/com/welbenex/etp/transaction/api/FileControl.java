package com.welbenex.etp.transaction.api;

/**
 * The FileControl service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface FileControl extends TransactionService {

	void delete(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void read(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void write(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void startBr(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void endBr(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void readNext(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void readPrev(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void resetBr(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void rewrite(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void unlock(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
