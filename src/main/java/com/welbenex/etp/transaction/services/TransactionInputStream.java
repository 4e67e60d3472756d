/*
 * Wraps a byte stream so that everything read since the last commit can be read again. Each byte
 * taken from the source is appended to buf. After rollback sets a replay cursor to the buffer
 * start, read serves buffered bytes until the cursor runs past the end, then resumes from the
 * source. mark and reset map onto commit and rollback, and one lock guards all of this state.
 */
package com.welbenex.etp.transaction.services;

import java.io.IOException;
import java.io.InputStream;

public class TransactionInputStream extends InputStream
{
	private StringBuffer buf = new StringBuffer();
	/**
	 * Replay cursor: -1 reads from the source, otherwise it is the position in buf of the next
	 * byte to replay.
	 */
	private int back = -1;
	private InputStream inputStream;
	private boolean eof;
	private Object lock;
	

	public TransactionInputStream(InputStream inputStream)
	{
		this.inputStream = inputStream;
		this.lock = buf;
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
				ch = inputStream.read();
				if (ch < 0)
				{
					eof = true;
					return(ch);
				}
				// Bytes are recorded even with no mark set, so buf grows until commit or mark
				// empties it.
				buf.append((char)ch);
			}
			return(ch);
		}
		catch (Throwable t)
		{
			// Any failure, including a source IOException or the null fields left by close, ends
			// up as this one message.
			throw new IOException("InputStream is closed");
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
			throw new IOException("InputStream is closed");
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
						// Returns -1 only if EOF comes before any byte was copied; a partial fill
						// returns its count.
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
			throw new IOException("InputStream is closed");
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
					// E.g. buf 'ABCDE' with back 2 gives avail 3: skip(2) sets back to 4, skip(3)
					// ends replay, and skip(5) consumes the 3 buffered bytes and asks the source
					// for 2.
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
				return(skipped + inputStream.skip(ns));
			}
		}
		catch (Throwable t)
		{
			throw new IOException("InputStream is closed");
		}
	}
	
	public int available() throws IOException
	{
		synchronized (lock)
		{
			int len = 0;
			if (back >= 0)
				len = buf.length() - back;
			return(len + inputStream.available());
		}
	}
	public boolean markSupported() { return true; }

	public void mark(int readAheadLimit) 
	{
		try {commit();} catch (Throwable t) {};
	}

	public void reset() throws IOException {
		rollback();
	}

	public void close() {
		this.buf = null;
		this.inputStream = null;
	}

	public byte[] readBytes(int maxLength)
	throws IOException
	{
		StringBuffer sb = new StringBuffer(available());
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
			// Once maxLength bytes are kept, the rest of the source is read to EOF and discarded,
			// though read still records it in buf.
			while (ch >= 0)
				ch = read();
		}
		int length = sb.length();
		byte[] res = new byte[length];
		for (int i=0; i<length; i++)
		{
			res[i] = (byte)(sb.charAt(i) & 0xFF);
		}
		return(res);
	}
	
}
