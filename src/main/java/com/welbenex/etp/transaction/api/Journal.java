package com.welbenex.etp.transaction.api;

/**
 * The Journal service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface Journal extends TransactionService {

	void journal(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void waitJournal(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void waitJournalName(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void waitJournalNum(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void writeJournalName(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void writeJournalNum(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
