package com.welbenex.etp.transaction.env.ejb;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;

/**
 * Local view of the link dispatcher bean: LINK to a program in the same JVM, within the calling
 * task's transaction environment.
 */
public interface LinkDispatcherLocal {

	CommArea link(String transId, String programId, CommArea commArea, CommChannel channel, TransactionEnvironment transEnv);

	/**
	 * Same call as the five-argument link but without a CommChannel; the transaction, program and
	 * environment arguments are unchanged.
	 */
	CommArea link(String transId, String programId, CommArea commArea, TransactionEnvironment transEnv);
}
