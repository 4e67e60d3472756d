package com.welbenex.etp.transaction.services;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * A writer whose text is held until <code>commit()</code>, which writes it to the writer of
 * record and flushes it; <code>rollback()</code> discards it. The character counterpart of
 * {@link TransactionOutputStream}.
 */
public class TransactionWriter extends Writer {

	private final StringBuilder buf = new StringBuilder();

	private final PrintWriter out;

	public TransactionWriter(PrintWriter out) {
		this.out = out;
	}

	/**
	 * Text accumulates in memory without limit until commit or rollback.
	 */
	@Override
	public synchronized void write(char[] cbuf, int off, int len) throws IOException {
		buf.append(cbuf, off, len);
	}

	@Override
	public synchronized void write(String s) {
		buf.append(s);
	}

	/**
	 * Discards the text written since the last commit.
	 */
	public synchronized void rollback() {
		buf.setLength(0);
	}

	/**
	 * Writes the held text to the writer of record and flushes it. The text is kept when that
	 * fails.
	 */
	public synchronized void commit() throws IOException {
		out.write(buf.toString());
		out.flush();
		// PrintWriter reports failures only through its error flag, which stays set once raised,
		// so an earlier failure on out also fails every later commit.
		if (out.checkError()) {
			throw new IOException("Writer of record failed");
		}
		buf.setLength(0);
	}

	/**
	 * Flushing and closing do nothing; only commit reaches out, and uncommitted text survives
	 * close.
	 */
	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
