/*
 * Wraps a Reader so that characters read since the last commit can be read again. Each character
 * from the source is appended to buf. After rollback or reset, read replays buf from its start
 * before returning to the source, and commit or mark empties buf. The lock inherited from Reader
 * guards this state; it is this object because the implicit no-argument Reader constructor runs.
 */
package com.welbenex.etp.transaction.services;

import java.io.IOException;
import java.io.Reader;

public class TransactionReader extends Reader
{
	private StringBuffer buf = new StringBuffer();
	private int back = -1;
	private Reader reader;
	/**
	 * Set when the source reports -1, after which the source is not read again, though a rollback
	 * can still replay buf.
	 */
	private boolean eof;

	public TransactionReader(Reader reader)
	{
		this.reader = reader;
	}

	@Override
	public int read() throws IOException
	{
		try
		{
			int ch;
			synchronized(lock)
			{
				if (back >= 0)
				{
					if (back < buf.length())
						return(buf.charAt(back++));
					back = -1;
				}
				if (eof)
					return(-1);
				ch = reader.read();
				if (ch < 0)
				{
					eof = true;
					return(ch);
				}
				buf.append((char)ch);
			}
			return(ch);
		}
		catch (Throwable t)
		{
			// close nulls reader and buf, so any later read fails here with this message.
			throw new IOException("Reader is closed");
		}
	}

	public void rollback() {
		synchronized(lock)
		{
			back = 0;
		}
	}
	public void commit() throws IOException
	{
		try
		{
			synchronized(lock)
			{
				buf.setLength(0);
				back = -1;
			}
		}
		catch (Throwable t)
		{
			throw new IOException("Reader is closed");
		}
	}

	public int read(char[] cbuf, int off, int len) throws IOException {
		try
		{
			synchronized(lock)
			{
				if ((off < 0) || (off > cbuf.length) || (len < 0) ||
					((off + len) > cbuf.length) || ((off + len) < 0)) {
					throw new IndexOutOfBoundsException();
				} else if (len < 0) {
					return 0;
				}
				int ch = 0;
				int read = 0;
				while (len > 0)
				{
					ch = read();
					if (ch < 0)
					{
						// Returns -1 only if EOF comes before any character was copied; a partial
						// fill returns its count.
						if (read <= 0)
							read = -1;
						break;
					}
					cbuf[off++] = (char)ch;
					len--;
					read++;
				}
				return(read);
			}
		}
		catch (Throwable t)
		{
			throw new IOException("Reader is closed");
		}
	}

	/** Skip specified characters. */
	public long skip(long ns) throws IOException {
		try
		{
			synchronized(lock) {
				long skipped = 0;
				// If we have pushed back...
				if (back >= 0)
				{
					// E.g. buf 'WXYZ' with back 1 gives avail 3: skip(1) moves back to 2, skip(3)
					// ends replay, and skip(7) uses 3 characters and skips 4 in the source, which
					// buf does not record.
					int avail = buf.length() - back;
					if (avail > ns)
					{
						back += ns;
						return(ns);
					}
					if (avail == ns)
					{
						back = -1;
						return(ns);
					}
					skipped = avail;
					ns -= avail;
					back = -1;
				}
				return(skipped + reader.skip(ns));
			}
		}
		catch (Throwable t)
		{
			throw new IOException("Reader is closed");
		}
	}
	public boolean ready() throws IOException {
		synchronized(lock)
		{
			// Reports true while replayed characters remain; otherwise asks the underlying reader.
			if ((back >= 0) && (back < buf.length()))
				return(true);
			return reader.ready();
		}
	}
	public boolean markSupported() { return true; }

	public void mark(int readAheadLimit) throws IOException {
		commit();
	}

	public void reset() throws IOException {
		rollback();
	}

	public void close() {
		this.buf = null;
		this.reader = null;
	}

	public char[] getChars(int maxLength)
	throws IOException
	{
		StringBuffer sb = new StringBuffer();
		int ch = 0;
		if (maxLength <= 0)
		{	// Read until EOF
			while (true)
			{
				ch = read();
				if (ch < 0)
				{
					while (ch >= 0)
						ch = read();
					break;
				}
				sb.append((char)ch);
			}
		}
		else
		{	// Read to maxLength
			while (maxLength > 0)
			{
				ch = read();
				if (ch < 0)
					break;
				sb.append((char)ch);
				maxLength--;
			}
			// Past maxLength the source is drained to EOF; those characters are dropped from the
			// result but still recorded in buf.
			while (ch >= 0)
				ch = read();
		}
		return(sb.toString().toCharArray());
	}
}
