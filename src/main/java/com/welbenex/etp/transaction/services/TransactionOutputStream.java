package com.welbenex.etp.transaction.services;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class implements an output stream in which the data is
 * written into a byte array. The buffer automatically grows as data
 * is written to it.
 * The buffered data is written to the output stream of record on
 * <code>commit()</code> and discarded on <code>rollback()</code>.
 * <p>
 * Closing a <tt>TransactionOutputStream</tt> releases the buffer; later
 * writes fail with an <tt>IOException</tt>.
 */

public class TransactionOutputStream extends OutputStream {
    /**
     * The buffer where data is stored.
     */
    private byte buf[];

    /**
     * The number of valid bytes in the buffer.
     */
    private int count;

    /**
     * This is the output stream of record
     */
	private OutputStream out;

    /**
     * Creates a new transaction output stream with an initial buffer
     * capacity of 32 bytes.
     *
     * @param   out   the output stream of record.
     */
    public TransactionOutputStream(OutputStream out) {
    	this(out, 32);
    }

    /**
     * Creates a new transaction output stream, with a buffer capacity of
     * the specified size, in bytes. A negative size is treated as zero.
     *
     * @param   out    the output stream of record.
     * @param   size   the initial size.
     */
    public TransactionOutputStream(OutputStream out, int size) {
		if (size < 0) {
		    size = 0;
		}
		this.buf = new byte[size];
		this.out = out;
    }

    /**
     * Writes the specified byte to this byte array output stream.
     *
     * @param   b   the byte to be written.
     */
    @Override
    public synchronized void write(int b) throws IOException {
    	try {
    	    int newcount = count + 1;
    	    if (newcount > buf.length) {
	    		// Grows to double the size or to exactly what is needed, whichever is larger: 32
	    		// bytes plus one more gives 64, and writing 100 into 32 gives 100. A zero-size
	    		// buffer grows to exactly newcount.
	    		byte newbuf[] = new byte[Math.max(buf.length << 1, newcount)];
	    		System.arraycopy(buf, 0, newbuf, 0, count);
	    		buf = newbuf;
    	    }
    	    buf[count] = (byte)b;
    	    count = newcount;
    	} catch(Throwable t) {
    		throw new IOException("Buffer invalid");
    	}
    }

    /**
     * Writes the specified String to this byte array output stream.
     *
     * @param   s   the String to be written.
     */
    public void write(String s) throws IOException {
    	// Encodes with the platform default charset.
    	write(s.getBytes());
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array
     * starting at offset <code>off</code> to this byte array output stream.
     *
     * @param   b     the data.
     * @param   off   the start offset in the data.
     * @param   len   the number of bytes to write.
     */
    @Override
    public synchronized void write(byte b[], int off, int len) throws IOException {
    	try {
			// The (off + len) < 0 test catches int overflow. The IndexOutOfBoundsException is
			// caught below and rethrown as an IOException.
			if ((off < 0) || (off > b.length) || (len < 0) ||
			    ((off + len) > b.length) || ((off + len) < 0)) {
			    throw new IndexOutOfBoundsException();
			} else if (len <= 0) {
			    return;
			}
			int newcount = count + len;
			if (newcount > buf.length) {
			    byte newbuf[] = new byte[Math.max(buf.length << 1, newcount)];
			    System.arraycopy(buf, 0, newbuf, 0, count);
			    buf = newbuf;
			}
			System.arraycopy(b, off, buf, count, len);
			count = newcount;
    	} catch(Throwable t) {
    		throw new IOException("Buffer invalid");
    	}
    }

    /**
     * Resets the <code>count</code> field of this byte array output
     * stream to zero, so that all currently accumulated output in the
     * ouput stream is discarded. The output stream can be used again,
     * reusing the already allocated buffer space. 
     */
    public synchronized void rollback() {
		count = 0;
    }

    /**
     * Writes the complete contents of this byte array output stream to
     * the output stream of record, flushes it and discards the buffered data.
     *
     * @exception  IOException  if an I/O error occurs.
     */
    public synchronized void commit() throws IOException {
    	commit(out);
    }

    /**
     * Count is reset only after write and flush succeed, so a failed commit keeps the buffered
     * data for rollback or another commit.
     */
    private synchronized void commit(OutputStream out) throws IOException {
    	try {
    		out.write(buf, 0, count);
    		out.flush();
    		count = 0;
    	} catch(Throwable t) {
    		throw new IOException("Buffer invalid");
    	}
    }

    /**
     * Resets the <code>count</code> field of this byte array output
     * stream to zero, so that all currently accumulated output in the
     * ouput stream is discarded. The output stream can be used again,
     * reusing the already allocated buffer space. 
     */
    public synchronized void reset() {
		count = 0;
    }

    /**
     * Returns the number of buffered bytes.
     *
     * @return  the value of the <code>count</code> field, which is the number
     *          of valid bytes in this output stream.
     */
    public synchronized int getCount() {
    	return count;
    }
    
    /**
     * Releases the buffer of this output stream. The output stream of
     * record is not closed.
     *
     * @exception  IOException  if an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
		// Not synchronized, and it leaves the output stream of record open.
		buf = null;
    } 
    

}
