package com.welbenex.etp.transaction.api;

/**
 * The TcpIp service: the commands it carries out for programs, each given the environment, the
 * command's option tags and their values in the same order.
 */
public interface TcpIp extends TransactionService {

	void extractTcpIp(TransactionEnvironment env, TransactionTags tags, Object[] params);

	void extractCertificate(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
