package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.ProtocolHandler;
import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * Base of the journal protocols (protocol.journal.&lt;type&gt;). A protocol writes either text or
 * bytes; the other form of writeJournal is turned into it here (bytes decoded with the platform
 * default charset, as the protocols do). Each write returns the next request id.
 */
public abstract class JournalProtocol implements ProtocolHandler {

	/** The last request id handed out. */
	protected int reqid;

	protected JournalProtocol() {
	}

	public int writeJournal(TransactionEnvironment env, String jtypeid, String data, String prefix, boolean wait, boolean noSuspend) {
		// Strings become bytes in the platform default charset. Each form calls the other, so a
		// subclass must override at least one of them or a call recurses until StackOverflowError.
		return writeJournal(env, jtypeid, data == null ? null : data.getBytes(), prefix == null ? null : prefix.getBytes(), wait, noSuspend);
	}

	public int writeJournal(TransactionEnvironment env, String jtypeid, byte[] data, byte[] prefix, boolean wait, boolean noSuspend) {
		return writeJournal(env, jtypeid, data == null ? null : new String(data), prefix == null ? null : new String(prefix), wait, noSuspend);
	}

	/**
	 * Wait until the record with the request id is written. Records are written when writeJournal
	 * returns, so there is nothing to wait for here; protocols that buffer flush in their override.
	 */
	public void waitJournal(TransactionEnvironment env, int reqid) {
	}

	/**
	 * The operator's reply to a message written through this journal, or null when the journal
	 * takes no replies.
	 */
	public String getReply(long timeout) {
		// Always null here; a protocol that takes replies overrides this.
		return null;
	}
}
