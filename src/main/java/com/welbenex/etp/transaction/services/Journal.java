/*
 * Turns tag-keyed parameter arrays into journal write and wait requests and sends each one to the
 * journal protocol handler that the transaction environment returns. Each public entry point looks
 * up an option's tag by name and reads the value at the same index in the params array. Options
 * that are absent default to null, zero or false. Write requests trim or zero-pad the data and
 * prefix to any requested lengths, then pass them to writeJournal, whose returned request id is
 * stored back into the REQID parameter. Wait requests pass a request id to waitJournal, and a
 * failed handler lookup or a missing handler raises TransactionException with JIDERR.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.journal.JournalProtocol;

public class Journal extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Journal {

	public Journal() {
	}

	@Override
	public void journal(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		// The generic journal request takes the numbered form, so it reads JOURNALNUM or JFILEID,
		// never JOURNALNAME.
		writeJournalNum(env, tags, params);
	}

	@Override
	public void waitJournal(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		// Delegates to the numbered form in the same way as journal.
		waitJournalNum(env, tags, params);
	}

	@Override
	public void waitJournalName(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		String journalName = null;
		int reqid = 0;

		int index = tags.indexOf("JOURNALNAME");
		if (index >= 0) journalName = ParameterParser.toString(params[index]);
		index = tags.indexOf("REQID");
		// When REQID is absent, reqid stays 0 and that value is still passed on.
		if (index >= 0) reqid = ParameterParser.toInt(params[index]);

		waitJournal(env, journalName, reqid);
	}

	@Override
	public void waitJournalNum(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		String journalName = null;
		int reqid = 0;

		int index = tags.indexOf("JOURNALNUM");
		if (index >= 0) {
			// A null JOURNALNUM value falls back to JFILEID, but if the JOURNALNUM tag itself is
			// absent, JFILEID is never read and the name stays null.
			if (params[index] != null) journalName = journalName(ParameterParser.toInt(params[index]));
			else {
				index = tags.indexOf("JFILEID");
				if (index >= 0) {
					journalName = journalName(ParameterParser.toInt(params[index]));
				}
			}
		}
		index = tags.indexOf("REQID");
		if (index >= 0) reqid = ParameterParser.toInt(params[index]);

		waitJournal(env, journalName, reqid);
	}

	@Override
	public void writeJournalName(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		String journalName = null;
		String jtypeid = null;
		byte[] data = null;
		byte[] prefix = null;
		// WAIT and NOSUSPEND are flags: only their presence among the tags matters, not any
		// parameter value.
		boolean wait = tags.contains("WAIT");
		boolean noSuspend = tags.contains("NOSUSPEND");

		int index = tags.indexOf("JOURNALNAME");
		if (index >= 0) journalName = ParameterParser.toString(params[index]);

		index = tags.indexOf("JTYPEID");
		// Surrounding blanks are trimmed from the type id before it reaches the handler.
		if (index >= 0) jtypeid = ParameterParser.toString(params[index]).trim();

		index = tags.indexOf("FROM");
		if (index >= 0) {
			data = ParameterParser.toByteArray(params[index]);
			if (data != null) {
				// FLENGTH takes precedence over LENGTH when both tags are present.
				index = tags.indexOf("FLENGTH");
				if (index < 0) index = tags.indexOf("LENGTH");
				if (index >= 0) {
					int length = ParameterParser.toInt(params[index]);
					// The data is fitted to the requested length: with 5 bytes supplied, a length
					// of 3 keeps the first 3, while a length of 8 copies all 5 and leaves 3
					// trailing zero bytes from the new array; an equal length keeps the original
					// array.
					if (length < data.length) {
						byte[] result = new byte[length];
						System.arraycopy(data, 0, result, 0, length);
						data = result;
					} else if (length > data.length) {
						byte[] result = new byte[length];
						System.arraycopy(data, 0, result, 0, data.length);
						data = result;
					}
				}
			}
		}
		// Unlike writeJournalNum, an absent PREFIX tag here yields a fixed three-byte default
		// prefix, whereas a present tag whose value converts to null leaves prefix null.
		index = tags.indexOf("PREFIX");
		if (index >= 0) {
			prefix = ParameterParser.toByteArray(params[index]);
			if (prefix != null) {
				index = tags.indexOf("PFXLEN");
				if (index >= 0) {
					int length = ParameterParser.toInt(params[index]);
					if (length < prefix.length) {
						byte[] result = new byte[length];
						System.arraycopy(prefix, 0, result, 0, length);
						prefix = result;
					} else if (length > prefix.length) {
						byte[] result = new byte[length];
						System.arraycopy(prefix, 0, result, 0, prefix.length);
						prefix = result;
					}
				}
			}
		} else prefix = new byte[] {0x45, 0x54, 0x50};

		int reqid = writeJournal(env, journalName, jtypeid, data, prefix, wait, noSuspend);

		index = tags.indexOf("REQID");
		// REQID is an output here: the parameter must be an IDatatype, which receives the id
		// returned by the protocol handler.
		if (index >= 0) ((IDatatype)params[index]).fromInt(reqid);
	}

	@Override
	public void writeJournalNum(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		String journalName = null;
		String jtypeid = null;
		byte[] data = null;
		byte[] prefix = null;
		boolean wait = tags.contains("WAIT");
		boolean noSuspend = tags.contains("NOSUSPEND");

		int index = tags.indexOf("JOURNALNUM");
		if (index >= 0) {
			if (params[index] != null) journalName = journalName(ParameterParser.toInt(params[index]));
			else {
				index = tags.indexOf("JFILEID");
				if (index >= 0) {
					journalName = journalName(ParameterParser.toInt(params[index]));
				}
			}
		}
		index = tags.indexOf("JTYPEID");
		if (index >= 0) jtypeid = ParameterParser.toString(params[index]).trim();

		index = tags.indexOf("FROM");
		if (index >= 0) {
			data = ParameterParser.toByteArray(params[index]);
			if (data != null) {
				index = tags.indexOf("FLENGTH");
				if (index < 0) index = tags.indexOf("LENGTH");
				if (index >= 0) {
					int length = ParameterParser.toInt(params[index]);
					if (length < data.length) {
						byte[] result = new byte[length];
						System.arraycopy(data, 0, result, 0, length);
						data = result;
					} else if (length > data.length) {
						byte[] result = new byte[length];
						System.arraycopy(data, 0, result, 0, data.length);
						data = result;
					}
				}
			}
		}
		// No default prefix is supplied in this method, so an absent PREFIX tag passes null to
		// writeJournal.
		index = tags.indexOf("PREFIX");
		if (index >= 0) {
			prefix = ParameterParser.toByteArray(params[index]);
			if (prefix != null) {
				index = tags.indexOf("PFXLEN");
				if (index >= 0) {
					int length = ParameterParser.toInt(params[index]);
					if (length < prefix.length) {
						byte[] result = new byte[length];
						System.arraycopy(prefix, 0, result, 0, length);
						prefix = result;
					} else if (length > prefix.length) {
						byte[] result = new byte[length];
						System.arraycopy(prefix, 0, result, 0, prefix.length);
						prefix = result;
					}
				}
			}
		}
		int reqid = writeJournal(env, journalName, jtypeid, data, prefix, wait, noSuspend);
		index = tags.indexOf("REQID");
		if (index >= 0) ((IDatatype)params[index]).fromInt(reqid);
	}

	// Maps a journal number 0..99 to its DFHJnn name
	private String journalName(int value) {
		// Single digits are zero-padded to two places: 7 gives DFHJ07, 42 gives DFHJ42, and
		// anything outside 0..99, such as 100 or -1, gives null.
		if (value >= 0 && value <= 9) return "DFHJ0" + value;
		if (value >= 10 && value <= 99) return "DFHJ" + value;
		return null;
	}

	protected void waitJournal(TransactionEnvironment env, String journalName, int reqid) {
		JournalProtocol journalProtocol = null;
		try {
			// Any exception from the handler lookup is rethrown as a TransactionException with
			// JIDERR.
			journalProtocol = (JournalProtocol) env.getProtocolHandler("journal", journalName);
		} catch (Exception e) {
			throw new TransactionException(e, TransactionException.JIDERR);
		}
		// A lookup that returns no handler is reported with the same JIDERR code as one that
		// throws.
		if (journalProtocol == null) throw new TransactionException(TransactionException.JIDERR);
		journalProtocol.waitJournal(env, reqid);
	}

	protected int writeJournal(TransactionEnvironment env, String journalName, String jtypeid, byte[] data, byte[] prefix, boolean wait, boolean noSuspend) {
		JournalProtocol journalProtocol = null;
		try {
			// Catches Throwable, so errors as well as exceptions from the lookup become JIDERR.
			journalProtocol = (JournalProtocol) env.getProtocolHandler("journal", journalName);
		} catch (Throwable e) {
			throw new TransactionException(e, TransactionException.JIDERR);
		}
		if (journalProtocol == null) throw new TransactionException(TransactionException.JIDERR);

		// The handler's return value is the request id that both public write methods store in
		// REQID.
		return journalProtocol.writeJournal(env, jtypeid, data, prefix, wait, noSuspend);
	}
}
