/*
 * Sends each journal record to a WebLogic NonCatalogLogger named after the reference, creating the
 * logger lazily on the first write. The two-character journal type picks the log severity: '*' and
 * '!' codes map to debug, info, warning or error. Any other type is logged as info with the type
 * shown in brackets. The counter and wait come from JournalProtocol. end and abend drop the
 * logger, so the next write creates a new one.
 */
package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;

import weblogic.logging.NonCatalogLogger;

public class WebLogic extends JournalProtocol {
	private NonCatalogLogger out;
	private String           filename;

   public WebLogic() { super(); }
	
	private void open () {
		if (this.out == null) {
			// Dots in the reference become underscores; with no reference the logger is named
			// "default".
			this.out = new NonCatalogLogger(this.filename != null ? this.filename.replace('.','_') : "default");
		}
	}
	
	// JournalProtocol interface
	public int writeJournal (TransactionEnvironment env, String jtypeid, String dataString, String prefixString, boolean wait, boolean noSuspend) {
		this.open();
		
		int taskNumber = 0;
		// Unlike the stream protocols, failed lookups leave null, which prints as "null" in the
		// message.
		String transactionId = null;
		String terminalId = null;
		
		// Called outside the try blocks, so an exception from getting the facility reaches the
		// caller.
		BridgeFacility facility = env.getPrincipalFacility();
		
		try {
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
	
		String combined;
		
		// Four cases: neither part gives "", prefix only gives "prefix:", data only gives the
		// data, both give "prefix: data".
		if (dataString == null) {
			if (prefixString == null) combined = "";
			else combined = prefixString + ":";
		}
		else {
			if (prefixString == null) combined = dataString;
			else combined = prefixString + ": " + dataString;
		}
		
		String basic = new StringBuffer().append("(EIBTASKN ").append(taskNumber).append(") (EIBTRMID ").append(terminalId).append(") (EIBTRNSID ").append(transactionId).append(") ").append(combined).toString();

		// Stays true when no severity code matched, which sends the record to the info fallback
		// below.
		boolean defaultMessage = true;
		
		// Default is info message
		if (jtypeid.length()==2) {
			char type = jtypeid.charAt(0);
			if (type == '*') {
				switch (jtypeid.charAt(1)) {
					case 'd':
					case 'D':
						defaultMessage = false;
						this.out.debug(basic);
					break;
					case 'e':
					case 'E':
						defaultMessage = false;
						this.out.error(basic);
					break;
					case 'f':
					case 'F':
						defaultMessage = false;
						this.out.error(basic);
					break;
					case 'i':
					case 'I':
						defaultMessage = false;
						this.out.info(basic);
					break;
					case 't':
					case 'T':
						defaultMessage = false;
						this.out.debug(basic);
					break;
					case 'w':
					case 'W':
						defaultMessage = false;
						this.out.warning(basic);
					break;
				}
			}
			else if (type == '!') {
				switch (jtypeid.charAt(1)) {
					case 'c':
					case 'C':
						defaultMessage = false;
						this.out.error(basic);
					break;
					case 'e':
					case 'E':
						defaultMessage = false;
						this.out.warning(basic);
					break;
					case 'i':
					case 'I':
						defaultMessage = false;
						this.out.error(basic);
					break;
					case 'r':
					case 'R':
						defaultMessage = false;
						this.out.error(basic);
						// This logger cannot take a reply, so the refusal is logged as a second
						// error line.
						this.out.error("Operator reply requested, but not possible with this device; EXPIRED will be returned.");
					break;
				}
			}
		}
		
		// Only the fallback adds the type tag, e.g. null becomes "**", matches no '*' case and
		// logs "[**] " followed by the text.
		if (defaultMessage == true) this.out.info("["+jtypeid+"] "+basic);
		
		int reqid = ++this.reqid;
		// No override here, so wait runs only the inherited handling.
		if (wait) this.waitJournal(env, reqid);
		return reqid;
	}

	public void setReference (String ref) {
		if (ref != null) {
			ref = ref.trim();
			// A blank reference counts as none, which gives the "default" logger name.
			if (ref.length() == 0) ref = null;
		}
		this.filename = ref;
	}

	public void initialize (TransactionEnvironment env) { }

	public void service (TransactionEnvironment env, TransactionTags tags, Object[] call) { }

	public void prepare () throws TransactionException { }
	
	public void abort () throws TransactionException { }
	
	public void commit () throws TransactionException { }
	
	public void rollback () throws TransactionException { }
	
	public void end () {
		this.commit();
		// Dropping the logger makes the next write create a new one from the current reference.
		this.out = null;
	}
	
	public void abend () {
		this.rollback();
		this.out = null;
	}
	
	public void dump (TransactionEnvironment env, TransactionTags tags, Object[] call) {
		String module = this.getClass().getName();
		env.dump(module, "Service Active");
		env.dump(module, "Catalog : "+this.out);
		if (this.filename != null) env.dump(module, "Filename: '"+this.filename+'\'');
		else                       env.dump(module, "Filename: null");
		env.dump(module, "ReqId   : "+this.reqid);
	}

}
