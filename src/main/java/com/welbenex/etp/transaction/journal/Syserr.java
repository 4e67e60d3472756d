/*
 * Writes each journal record to standard error as a header line followed by the data line. The
 * header carries task, terminal and transaction details taken from the principal facility where
 * they can be read. The request counter and base wait logic come from JournalProtocol. Waiting,
 * commit and end all come down to flushing System.err, while rollback and abend do nothing.
 */
package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.Date;

public class Syserr extends JournalProtocol {
	public Syserr() { super(); }

	/**
	 * Shared by the wait path and commit; flushing is the only persistence step this stream has.
	 */
	private void waitJournal () {
		System.err.flush();
	}
	
	public void waitJournal (TransactionEnvironment env, int reqid) {
		// Inherited wait handling runs first, then the stream is flushed.
		super.waitJournal(env, reqid);
		this.waitJournal();
	}
	
	// JournalProtocol interface
	public int writeJournal (TransactionEnvironment env, String jtypeid, byte[] data, byte[] prefix, boolean wait, boolean noSuspend) {
		// Placeholders printed when the facility cannot supply a value.
		int taskNumber = 0;
		String transactionId = "????";
		String terminalId = "????";
		
		// Each lookup has its own catch, so a failed lookup leaves only its own field at the
		// placeholder; the outer catch also covers a failure to get the facility.
		try {
			BridgeFacility facility = env.getPrincipalFacility();
			try {
				taskNumber = facility.getCurrentTaskInformation().getTaskNumber();
			}
			catch (Exception ignore) { }
			try {
				transactionId = facility.getCurrentTaskInformation().getTransactionId();
			}
			catch (Exception ignore) { }
			try {
				terminalId = facility.getCurrentTaskInformation().getTerminalId();
				terminalId = new StringBuffer(16).append((int)terminalId.charAt(0)).append('.').append((int)terminalId.charAt(1)).append('.').append((int)terminalId.charAt(2)).append('.').append((int)terminalId.charAt(3)).toString();
			}
			catch (Exception ignore) { }
		}
		catch (Throwable ignore) { }
		
		if (jtypeid == null) jtypeid = "**";

		StringBuffer msg = new StringBuffer();
		// The prefix and data bytes are decoded with the platform default charset.
		msg.append('[').append(jtypeid).append("] ").
			 append(new String(prefix)).append(": ").append(String.valueOf(new Date())).append(" (EIBTASKN ").append(taskNumber).
		 	 append(") (EIBTRMID ").append(terminalId).append(") (EIBTRNSID ").append(transactionId).append("): ");
		System.err.println(msg.toString());
		System.err.println(new String(data));
		
		// The id is taken only after both lines are printed.
		int reqid = ++this.reqid;
		if (wait) this.waitJournal(env, reqid);
		return reqid;
	}

	public void setReference (String ref) { }
	
	public void initialize (TransactionEnvironment env) { }

	public void service (TransactionEnvironment env, TransactionTags tags, Object[] call) { }

	public void prepare () throws TransactionException { }
	
	public void abort () throws TransactionException { }
	
	/**
	 * Flushing here, and so also in end, pushes out records that were written without wait.
	 */
	public void commit () throws TransactionException { this.waitJournal(); }
	
	public void rollback () throws TransactionException { }
	
	public void end () { this.commit(); }
	
	public void abend () { this.rollback(); }
	
	public void dump (TransactionEnvironment env, TransactionTags tags, Object[] call) {
		String module = this.getClass().getName();
		env.dump(module, "Service Active");
		env.dump(module, "File    : "+System.err);
		env.dump(module, "ReqId   : "+reqid);
	}

}
