package com.welbenex.etp.transaction.api;

/**
 * The DumpControl service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface DumpControl extends TransactionService {

	void dumpCommand(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void dumpTransaction(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void performDump(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
