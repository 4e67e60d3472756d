/*
 * Prints each journal record to standard output as a header line and a data line, filling the task
 * number, terminal and transaction fields from the principal facility where they can be read. The
 * inherited waitJournal is extended with a flush of System.out, and commit and end flush the same
 * stream. rollback and abend leave it untouched.
 */
package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.Date;

public class Sysout extends JournalProtocol {
	public Sysout() { super(); }

	/**
	 * The only way this stream persists output, so both the wait path and commit use it.
	 */
	private void waitJournal () {
		System.out.flush();
	}
	
	public void waitJournal (TransactionEnvironment env, int reqid) {
		// Base wait handling first, then the flush.
		super.waitJournal(env, reqid);
		this.waitJournal();
	}
	
	// JournalProtocol interface
	public int writeJournal (TransactionEnvironment env, String jtypeid, String data, String prefix, boolean wait, boolean noSuspend) {
		// Placeholders left in the header when a lookup fails.
		int taskNumber = 0;
		String transactionId = "????";
		String terminalId = "????";
		
		// Each field is read in its own try, so one failure does not blank the others; the outer
		// catch covers getting the facility itself.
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
		// Unlike the stderr variant, prefix and data are strings and are appended as they are.
		msg.append('[').append(jtypeid).append("] ").
			 append(prefix).append(": ").append(String.valueOf(new Date())).append(" (EIBTASKN ").append(taskNumber).
		 	 append(") (EIBTRMID ").append(terminalId).append(") (EIBTRNSID ").append(transactionId).append("): ");
		System.out.println(msg.toString());
		System.out.println(data);
		
		// The request id is assigned only once the record has been printed.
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
	 * Lets end push out records written without wait.
	 */
	public void commit () throws TransactionException { this.waitJournal(); }
	
	public void rollback () throws TransactionException { }
	
	public void end () { this.commit(); }
	
	public void abend () { this.rollback(); }
	
	public void dump (TransactionEnvironment env, TransactionTags tags, Object[] call) {
		String module = this.getClass().getName();
		env.dump(module, "Service Active");
		env.dump(module, "File    : "+System.out);
		env.dump(module, "ReqId   : "+reqid);
	}

}
