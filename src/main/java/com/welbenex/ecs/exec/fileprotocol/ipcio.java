package com.welbenex.ecs.exec.fileprotocol;

import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.FileProtocol;
import com.welbenex.ecs.exec.Variable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Streaming-only file protocol for communicating with other programs. Opening an IPCIO is
 * like running a command from a DOS box or a Unix shell.
 */
public class ipcio implements FileProtocol, FileConstants {

    /** If INBUFFER is true then BufferedInputStream will be used
     */
    private static boolean INBUFFER = false;
    
    /** If OUTBUFFER is true then BufferedOutputStream will be used
     */
    private static boolean OUTBUFFER = false;
    
    /**
     * These flags are static and shared by every instance. They take effect only when open() wraps
     * the streams, so files already open keep their streams.
     */
    public static void setBuffering(boolean in, boolean out) {
        INBUFFER  = in;
        OUTBUFFER = out;
    }
    
    /** Maximum size of a buffer that will be written.*/    
    private static int MAX_LENGTH = 511;
    
    /** Additional pause after you open an IPCIO.
     */
    private static int OPEN_SLEEP = 0;

    /** Adjusts the amount of time to sleep after you open 
     * a connection to an external process.
     * 
     * @param value Value in milliseconds
     */
    public static void setOpenSleep(int value) {
        // This value is static and applies to all instances.
        OPEN_SLEEP = value;
    }

    /** The current file. */
    private String filename;

    /** Whether the file may be read and written. */
    private boolean readable = true, writable = true;
    
    /** If <code>false</code> then this file is blocked rather than line sequential. */ 
    private boolean lineSequential;

    /** Whether the file is currently open.
     */
    private boolean open;

    /** Stream used to read from the other process.
     */
    private InputStream is;

    /** Stream used to write to the other process.
     */
    private OutputStream os;

    /** The <code>Process</code> being communicated with.
     */
    private Process p;

    /** Returns "ipcio".
     */
    public final static String getProtocol() {
        return "ipcio";
    }
    
    /** Initializes file with name and sequential flag.
     */
    public final boolean init(String filename, boolean lineSequential) {
        // A null name stays null; only non-null names are trimmed.
        if (filename != null)
            filename = filename.trim();
        this.filename = filename;
        this.lineSequential = lineSequential;
        // Both flags are reset to true here; open() narrows them from its openOption bits.
        readable = true;
        writable = true;
        return true;
    }

    /** Sets lineSequential to <code>state</code>.
     */
    public final void setLineSequential(boolean state) {
        this.lineSequential = state;
    }

    /** Writes <code>length</code> bytes starting at <code>data[dataOffset]</code> to <code>os</code>.
     */
    public final int write(byte[] data, int dataOffset, int length) {
        if (!isOpen())
            return -48;
        if (!isWritable())
            return -48;

        try {
            // A block size of zero or less sends the buffer in one write. Otherwise it goes out in
            // MAX_LENGTH chunks, each flushed. For example, 1200 bytes with size 511 go as 511,
            // 511, 178.
            if (MAX_LENGTH <= 0) {
                os.write(data, dataOffset, length);
                flush();
            } else {
                while (length > MAX_LENGTH) {
                    os.write(data, dataOffset, MAX_LENGTH);
                    dataOffset+= MAX_LENGTH;
                    length-= MAX_LENGTH;
                    flush();
                }
                if (length > 0) {
                    os.write(data, dataOffset, length);
                    flush();
                }
            }
            return 0;
        }
        catch (IOException e) {
            return -30;
        }
    }
    
    /** Reads up to <code>length</code> bytes from <code>is</code> starting at <code>data[dataOffset]</code>.
     */
    public final int read(byte[] data, int dataOffset, int length) {
        // Only the open flag is checked here. On a file opened without the read bit, the stream is
        // null, and the resulting exception is caught below and ends as -10.
        if (!open)
            return -47;

        int numRead = 0;
        boolean eof;

        // Pending output is flushed before waiting for input, so a command written earlier reaches
        // the process before its reply is awaited.
        flush();

        try {
            if (!lineSequential) {
                int num = 0;
                if (MAX_LENGTH <= 0) {
                    // Will read until at least <code>length</code> bytes are read.
                    try {
                        while ((num = is.read(data, dataOffset, length)) > 0) {
                            dataOffset+= num;
                            length = length - num;
                            numRead+= num;
                            if (length <= 0)
                                break;
                        }
                    }
                    // There was a read error.
                    catch (Exception e) {
                        numRead = -1;
                    }
                } else {
                    try {
                        // If the length is greater than the block size, read in blocks of block size.
                        while (length > MAX_LENGTH) {
                            // A read that returns zero or less ends the block loop, and the
                            // remainder loop below then tries once more. Because a read may return
                            // fewer bytes than asked, length counts down by what actually arrived.
                            if ((num = is.read(data, dataOffset, MAX_LENGTH)) <= 0)
                                break;
                            dataOffset+= num;
                            length = length - num;
                            numRead+= num;
                        }
                        // At this point you have no more than block size bytes to read.
                        // Make another attempt to read the remaining bytes.
                        if (length > 0)
                            // Will read until at least <code>length</code> bytes are read.
                            while ((num = is.read(data, dataOffset, length)) > 0) {
                                dataOffset+= num;
                                length = length - num;
                                numRead+= num;
                                if (length <= 0)
                                    break;
                            }
                    }
                    // There was a read error.
                    catch (Exception e) {
                        numRead = -1;
                    }
                }

                // eof is true whenever nothing was read, including the -1 set after a read error.
                if (numRead > 0)
                    eof = false;
                else
                    eof = true;
            } else {
                int index = 0;
                eof = false;

                // Read until a line feed, a Ctrl-Z or the end of the stream.
                // A zero byte stores the byte after it as is.
                try {
                    int c = 0;
                    boolean doBreak = false;
                    // wasNeeded marks that the previous byte was a zero escape. The escaped byte
                    // is stored as is, even LF, CR, Ctrl-Z or another zero.
                    boolean wasNeeded = false;

                    do {
                        c = is.read();
                        if (c < 0) {
                            eof = true;
                            doBreak = true;
                        }
                        else if (c == 0 && !wasNeeded) {
                            wasNeeded = true;
                        }
                        else {
                            if (wasNeeded){
                                // Bytes beyond length are still consumed up to the line end and
                                // dropped, so the next read starts at the next line.
                                if (index < length) {
                                    data[dataOffset + index] = (byte)(c & 0xFF);
                                    index++;
                                }
                            }
                            else {
                                switch (c) {
                                    case '\n':
                                        doBreak = true;
                                        break;
                                    // A CR is dropped wherever it occurs in the line, not only
                                    // before LF.
                                    case '\r':
                                        break;
                                    case '\032':
                                        eof = true;
                                        doBreak = true;
                                        break;
                                    default:
                                        if (index < length) {
                                            data[dataOffset + index] = (byte)(c & 0xFF);
                                            index++;
                                        }
                                        break;
                                }
                            }
                            wasNeeded = false;
                        }
                    } while (!doBreak);
                }
                // There was an I/O error.
                catch (Exception e) {
                    // An I/O error in line mode counts as end of file. Bytes already stored are
                    // still padded and returned.
                    eof = true;
                }

                // Pad out buffer with blanks if needed.
                for (int loop = index; loop < length; ++loop)
                    data[dataOffset + loop] = Variable.SPACE_BYTE;

                // The count excludes the space padding.
                numRead = index;
            }
        }
        // There was a permanent error.
        catch (Exception e) {
            return -30;
        }

        // -10 is returned only when the end was reached with nothing read. A final partial record
        // is returned first, and -10 comes on the next call.
        if (eof && numRead <= 0){
            return -10;
        }
        return numRead;
    }    
    
    /** Closes <code>is</code> and <code>os</code>.
     */
    public final int close(int closeOption) {
        // open is cleared first, and each stream is closed in its own try, so a failure on one
        // still closes the other. rc is -30 if either failed.
        open = false;
        int rc = 0;

        // Close stream objects.
        try {
            if (is != null)
                is.close();
        }
        catch (Exception e) {
            rc = -30;
        }
        try {
            if (os != null)
                os.close();
        }
        catch (Exception e) {
            rc = -30;
        }

        // Clean up.
        p = null;
        is = null;
        os = null;
        // The process is not destroyed here; only its streams are closed. The flags return to both
        // true, as after init().
        readable = true;
        writable = true;

        return rc;
    }

    /** Runs the command named by <code>filename</code> and opens streams to read from and
     * write to it.
     */
    public final int open(int openOption) {
        // A second open on an open file returns -41 and leaves the current streams untouched.
        if (open)
            return -41;

        // Clean up.
        is = null;
        os = null;

        // Bit 1 of openOption allows reading and bit 2 allows writing. For example, 3 gives both
        // and 2 gives write only. A stream for a disallowed side is never fetched and stays null.
        readable = ((openOption & 1) != 0);        
        writable = ((openOption & 2) != 0);        

        try {
            // Runtime.exec(String) splits the name on whitespace and starts the program directly,
            // so shell syntax such as pipes or redirection is passed to it as plain arguments.
            p = Runtime.getRuntime().exec(filename);
            if (p == null) {
                open = false;
                return -30;
            }
            
        	if (readable) {
            	is = p.getInputStream();
            	if (INBUFFER)
                    is = new BufferedInputStream(is);
        	}
        	if (writable) {
            	os = p.getOutputStream();
            	if (OUTBUFFER)
                    os = new BufferedOutputStream(os);
        	}
        	// With neither bit set this returns -30 and open stays false, but p already refers to
        	// the started process.
        	if (!readable && !writable)
        	    return -30;
        	
            open = true;
            
            // The pause is skipped for zero or negative values. An interrupt only cuts it short,
            // and open still returns 0.
            try { if (OPEN_SLEEP > 0) Thread.sleep(OPEN_SLEEP); } catch (InterruptedException ie) { }
    
            return 0;
        }
        // There was an I/O error.
        catch (IOException e) {
            return -30;
        }
    }

    /** Returns -90, IPCIO are not seekable.
     */
    public final long getFilePointer() {
        return -90;
    }

    /** Returns -90, IPCIO are not seekable.
     */
    public final int seek(long loc) {
        return -90; 
    }

    /** Returns -90, IPCIO are not seekable.
     */
    public final long length() {
        return -90;
    }

    /** No-op, IPCIO are not seekable.
     */
    public final int backup() {
        return 0;
    }

    /** Returns <code>true</code>, IPCIO are streams.
     */
    public final boolean isStream() {
        return true;
    }

    /** Returns <code>readable</code>.
     */
    public final boolean isReadable() {
        return readable;
    }

    /** Returns <code>writable</code>.
     */
    public final boolean isWritable() {
        return writable;
    }

    /** Returns <code>false</code>, IPCIO are not seekable.
     */
    public final boolean isSeekable() {
        return false;
    }

    /** Returns <code>open</code>
     */
    public final boolean isOpen() {
        return open;
    }

    /** Always returns success, locking is not supported.
     */
    public final int readLock(long offset, int length) {
        return 0;
    }

    /** No-op, always returns <code>true</code>.
     */
    public final boolean readUnlock(long offset, int length) {
        return true;
    }

    /** No-op, always returns <code>true</code>.
     */
    public final boolean readUnlock(int handle) {
        return true;
    }

    /** Always returns success, locking is not supported.
     */
    public final int writeLock(long offset, int length) {
        return 0;
    }
        
    /** No-op, always returns <code>true</code>.
     */
    public final boolean writeUnlock(long offset, int length) {
        return true;
    }

    /**  No-op, always returns <code>true</code>.
     */
    public final boolean writeUnlock(int handle) {
        return true;
    }

    /** Returns the process associated with this file.
     */
    public final Object getObject() { 
        return p;
    }
    
    /** Change the buffer size
     */
    public void setBlockSize(int blocksize) {
        // MAX_LENGTH is static, so this instance method changes the block size of every ipcio.
        // Zero or negative becomes -1, meaning single writes and reads until filled.
        MAX_LENGTH = blocksize > 0 ? blocksize : -1;
    }

    /** Flush the output.
     */
    public void flush() {
        // Flush errors are ignored.
        try {
            if (os != null)
                os.flush();
        }
        catch (Exception e) { }
    }
}
