/*
 * Declares the commands a program issues against the web request it is serving. Each command
 * receives the environment, the option tags and a value array in tag order, so
 * TransactionTags.indexOf gives the slot of a named option's value. Being a TransactionService, it
 * is also initialized on first use and then driven by the environment through prepare, commit or
 * rollback, and end or abend.
 */
package com.welbenex.etp.transaction.api;

/**
 * The Web service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface Web extends TransactionService {

	/**
	 * Request headers, form fields and cookies each get four commands: start a browse, read one
	 * entry, read the next entry, end the browse.
	 */
	void startBrowseHeader(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void readHeader(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void readNextHeader(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void endBrowseHeader(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void startBrowseField(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void readField(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void readNextField(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void endBrowseField(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void startBrowseCookie(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void readCookie(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void readNextCookie(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void endBrowseCookie(TransactionEnvironment env, TransactionTags tags, Object[] params);

	/**
	 * Unlike the browse groups, extract, receive, retrieve, send and write are single commands.
	 */
	void extract(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void receive(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void retrieve(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void send(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void write(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
