package com.welbenex.etp.transaction.api;

/**
 * The Spool service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface Spool extends TransactionService {

	void close(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void open(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void read(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void write(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void openReport(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void openJCL(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void openResume(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void openSCS(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void openT3270(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void writeReport(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void writeMapName(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void closeReport(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
