/*
 * Journal protocol that discards every record. writeJournal keeps no data and only advances the
 * inherited request counter, waiting through the inherited waitJournal when asked. Every
 * transaction hook is empty, so dump has only the last request id to report.
 */
package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

public class Null extends JournalProtocol {
	public Null() { super(); }

	// JournalProtocol interface
	public int writeJournal (TransactionEnvironment env, String jtypeid, byte[] data, byte[] prefix, boolean wait, boolean noSuspend) {
		// The counter is advanced before use, so the returned id is the new value, one more than
		// the previous request's.
		int reqid = ++this.reqid;
		if (wait) waitJournal(env, reqid);
		return reqid;
	}

	public void setReference (String ref) { }
	
	public void initialize (TransactionEnvironment env) { }

	public void service (TransactionEnvironment env, TransactionTags tags, Object[] call) { }

	public void prepare () throws TransactionException { }
	
	public void abort () throws TransactionException { }
	
	public void commit () throws TransactionException { }
	
	public void rollback () throws TransactionException { }
	
	public void end () { this.commit(); }
	
	public void abend () { this.rollback(); }
	
	public void dump (TransactionEnvironment env, TransactionTags tags, Object[] call) {
		String module = this.getClass().getName();
		env.dump(module, "Service Active");
		env.dump(module, "ReqId   : "+reqid);
	}

}
