/*
 * Appends journal records as text to a file whose name is built from the reference by expanding
 * brace tokens. The file is opened lazily on the first write and kept open across writes.
 * waitJournal flushes the stream and syncs it to disk. A RESTART service call closes the file and
 * reopens it by a fresh name expansion, so date tokens can move the journal to a new file. end and
 * abend close the file; commit and rollback do nothing, so unwaited records reach the disk only at
 * a wait or at close.
 */
package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SyncFailedException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TextFile extends JournalProtocol
{
   /**
    * Record lines end with the platform line separator; dump prints its character codes.
    */
   public static final String LF = System.getProperty("line.separator"); 
	/**
	 * Null until the first write or restart opens it, and set back to null when the file is
	 * closed.
	 */
	private FileOutputStream out;
	/**
	 * Unexpanded file name template, set through setReference.
	 */
	private String           filename;

	public TextFile() { super(); }
	
	/**
	 * Copies text before each '{' and swaps the token for its expansion, then cuts the handled
	 * part off the template and scans the rest from the start. For example
	 * "logs{/}app{CAL:YEAR}.txt" gives "logs", the file separator, "app", the current year and
	 * ".txt". Unknown CAL fields and unset properties expand to nothing.
	 */
	public static final String getFilename (String filename) {
		// {name} is replaced by a system property, {CAL:field} by a calendar field,
		// {/} or {\} by the file separator, {{} by '{' and {}} by '}'
		if (filename == null) return null;
		
		Calendar cal = null;
		StringBuffer result = new StringBuffer();
		int nextIndex = -1;
		int index = -1;
		
	cloop:while (true) {
			nextIndex = index;
			index = filename.indexOf('{', nextIndex+1);
			if (index < 0) result.append(filename.substring(nextIndex+1));
			if (index < 0) break;
			// Text ahead of the token; index is relative to the remaining template because
			// processed text has been chopped off.
			if (index > 0) result.append(filename.substring(0, index));
			
			// There is text following this '{'
			// Scan forward for '}'
			nextIndex = filename.indexOf('}', index+2);
			// The closing brace is sought from two past the '{', so a one-character token such as
			// "}" in "{}}" is read whole instead of ending at its own brace.
			String prop = filename.substring(index+1, nextIndex);
			nextIndex++;
			
			// Chop this off the original
			filename = filename.substring(nextIndex);
			// Resetting to -1 makes the next pass search the shortened template from its first
			// character.
			index = -1;
			
			// Compare prop
	     	if ("{".equals(prop)) {
				result.append('{');
				continue cloop;
			}
			else if ("}".equals(prop)) {
				result.append('}');
				continue cloop;
			}
			else if ("/".equals(prop) || "\\".equals(prop)) {
				result.append(File.separator);
				continue cloop;
			}
			else if (prop.startsWith("CAL:")) {
				int check = -1;
				// Only the field name after "CAL:" is matched.
				prop = prop.substring(4);
				if ("ERA".equals(prop)) check = Calendar.ERA;
				else if ("YEAR".equals(prop)) check = Calendar.YEAR;
				else if ("MONTH".equals(prop)) check = Calendar.MONTH;
				else if ("WEEK_OF_YEAR".equals(prop)) check = Calendar.WEEK_OF_YEAR;
				else if ("WEEK_OF_MONTH".equals(prop)) check = Calendar.WEEK_OF_MONTH;
				else if ("DATE".equals(prop)) check = Calendar.DATE;
				else if ("DAY_OF_MONTH".equals(prop)) check = Calendar.DAY_OF_MONTH;
				else if ("DAY_OF_YEAR".equals(prop)) check = Calendar.DAY_OF_YEAR;
				else if ("DAY_OF_WEEK".equals(prop)) check = Calendar.DAY_OF_WEEK;
				else if ("DAY_OF_WEEK_IN_MONTH".equals(prop)) check = Calendar.DAY_OF_WEEK_IN_MONTH;
				else if ("AM_PM".equals(prop)) check = Calendar.AM_PM;
				else if ("HOUR".equals(prop)) check = Calendar.HOUR;
				else if ("HOUR_OF_DAY".equals(prop)) check = Calendar.HOUR_OF_DAY;
				else if ("MINUTE".equals(prop)) check = Calendar.MINUTE;
				else if ("SECOND".equals(prop)) check = Calendar.SECOND;
				else if ("MILLISECOND".equals(prop)) check = Calendar.MILLISECOND;
				else if ("ZONE_OFFSET".equals(prop)) check = Calendar.ZONE_OFFSET;
				else if ("DST_OFFSET".equals(prop)) check = Calendar.DST_OFFSET;
				if (check >= 0) {
					// Each CAL token gets a fresh calendar at the current time in the default
					// zone; fields follow Calendar rules, so MONTH in March gives 2.
					cal = new GregorianCalendar();
					result.append(cal.get(check));
				}
				continue cloop;
			}
			else {
				// Any other token is read as a system property, e.g. {user.home}.
				String s = System.getProperty(prop);
				if (s!=null) result.append(s);
				continue cloop;
			}
		}
		
		return result.toString();
	}
	
	private void open () {
		if (this.out == null) {
			String filename = getFilename(this.filename);
			try {
				// Append mode keeps earlier records when the file is reopened.
				this.out = new FileOutputStream(filename, true);
			}
			catch (FileNotFoundException fnfe) {
				// A file that cannot be opened or created is reported as NOTAUTH.
				throw new TransactionException(fnfe, TransactionException.NOTAUTH);
			}
		}
	}

	private void waitJournal () {
		// Nothing to flush before the first open or after close.
		if (this.out == null) return;
		
		try {
			// The buffered bytes are flushed first, then the descriptor is synced so the records
			// reach the disk before the wait returns.
			this.out.flush();
		}
		catch (IOException ioe) {
			throw new TransactionException(ioe, TransactionException.IOERR);
		}
		
		try {
			// Force the journal data to disk
			this.out.getFD().sync();
		}
		catch (SyncFailedException sfe) {
			throw new TransactionException(sfe, TransactionException.IOERR);
		}
		catch (IOException ioe) {
			throw new TransactionException(ioe, TransactionException.IOERR);
		}
	}
	
	public void waitJournal (TransactionEnvironment env, int reqid) {
		super.waitJournal(env, reqid);
		this.waitJournal();
	}
	
	// JournalProtocol interface
	public int writeJournal (TransactionEnvironment env, String jtypeid, String data, String prefix, boolean wait, boolean noSuspend) {
		// Opens the file on first use; an open failure is thrown before any counter change.
		this.open();
		
		int taskNumber = 0;
		String transactionId = "????";
		String terminalId = "????";
		
		// Each field is looked up separately, so a failed lookup keeps only that field's "????"
		// placeholder.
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
		// Header, line separator, data, line separator: each record takes two lines in the file.
		msg.append('[').append(jtypeid).append("] ").
			 append(prefix).append(": ").append(String.valueOf(new Date())).append(" (EIBTASKN ").append(taskNumber).
		 	 append(") (EIBTRMID ").append(terminalId).append(") (EIBTRNSID ").append(transactionId).append("): ").append(LF).append(data).append(LF);
		
		// Encoded with the platform default charset.
		byte[] bytes = msg.toString().getBytes();
		try {
			this.out.write(bytes);
		}
		catch (IOException ioe) {
			throw new TransactionException(ioe, TransactionException.IOERR);	
		}
		
		// A write failure throws before this line, so the id is advanced only for records written.
		int reqid = ++this.reqid;
		if (wait) this.waitJournal(env, reqid);
		return reqid;
	}

	public void setReference (String ref) {
		this.filename = ref;
	}
	
	public void initialize (TransactionEnvironment env) { }

	public void service (TransactionEnvironment env, TransactionTags tags, Object[] call) {
		// The RESTART tag is the only service request this protocol acts on.
		if (tags.contains("RESTART")) this.restart();
	}

	public void prepare () throws TransactionException { }
	
	public void abort () throws TransactionException { }
	
	public void commit () throws TransactionException { }
	
	public void rollback () throws TransactionException { }
	
	/**
	 * commit is empty, so closing the stream is what releases buffered data; close errors are
	 * ignored and the handle is always cleared.
	 */
	public void end () {
		this.commit();
		try { if (this.out != null) this.out.close(); } catch (IOException ignore) { }
		this.out = null;
	}
	
	private void restart () {
		try { if (this.out != null) this.out.close(); } catch (IOException ignore) { }
		this.out = null;
		// Reopening expands the template again, so time or property tokens can yield a different
		// file.
		this.open();
	}
	
	public void abend () {
		this.rollback();
		try { if (this.out != null) this.out.close(); } catch (IOException ignore) { }
		this.out = null;
	}
	
	public void dump (TransactionEnvironment env, TransactionTags tags, Object[] call) {
		String module = this.getClass().getName();
		env.dump(module, "Service Active");
		env.dump(module, "File    : "+this.out);
		if (this.filename != null) env.dump(module, "Filename: '"+this.filename+'\'');
		else                       env.dump(module, "Filename: null");
		env.dump(module, "ReqId   : "+this.reqid);
		// getProperty can return null, hence the check; "\r\n" is shown as " 13 10".
		if (LF != null) {
			StringBuffer result = new StringBuffer("Linefeed: ");
			int length = LF.length();
			for (int i=0; i<length; i++) result.append(' ').append((int)LF.charAt(i));
			env.dump(module, result.toString());
		}
	}

}
