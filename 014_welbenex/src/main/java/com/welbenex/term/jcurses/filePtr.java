/*
 * Gives one read/write interface over either a pair of byte streams or a DataInput/DataOutput
 * object, with flags that record which directions are enabled. When both a stream and a data
 * object are set for a direction, the stream is used. Writes to an object with no output are
 * silently dropped, while reads from an object with no input throw IOException. The setIO methods
 * only add or replace a direction and never clear one set earlier.
 */
package com.welbenex.term.jcurses;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class filePtr {
    private boolean isOutput = false;
    private boolean isInput  = false;
    private OutputStream os = null;
    private InputStream is = null;
    private DataInput datain = null;
    private DataOutput dataout = null;
    

    /**
     * The no-argument form wires up System.in and System.out, so close() on it closes the
     * process's standard streams.
     */
    public filePtr() {
        this.isOutput = true;
        this.isInput = true;
        this.os = System.out;
        this.is = System.in;
    }
    public filePtr(OutputStream os) {
        this.isOutput = true;
        this.os=os;
    }
    public filePtr(InputStream is) {
        this.isInput = true;
        this.is=is;
    }
    public filePtr(InputStream is, OutputStream os) {
        this.isOutput = true;
        this.os=os;
        this.isInput = true;
        this.is=is;
    }
    /**
     * The DataInput test comes first, so an object that implements both interfaces, such as
     * RandomAccessFile, is set up for input only.
     */
    public filePtr(Object io) throws IOException {
        if ( io instanceof DataInput) {
            this.datain=(DataInput)io;
            this. isInput = true;
            return;
        }
        if ( io instanceof DataOutput) {
            this.dataout=(DataOutput)io;
            this.isOutput = true;
            return;
        }
        throw new IOException("Object: '"+io+"' not supported by filePtr");
    }

    public void setIO(InputStream is) {
        this.isInput = true;
        this.is=is;
    }
    public void setIO(OutputStream os) {
        this.isOutput = true;
        this.os=os;
    }
    public void setIO(InputStream is, OutputStream os) {
        this.isInput = true;
        this.is=is;
        this.isOutput = true;
        this.os=os;
    }
    public void setIO( Object io) throws IOException {
        if ( io instanceof DataInput) {
            this.datain=(DataInput)io;
            this. isInput = true;
            return;
        }
        if ( io instanceof DataOutput) {
            this.dataout=(DataOutput)io;
            this.isOutput = true;
            return;
        }
        throw new IOException("Object: '"+io+"' not supported by filePtr");
    }
        
    
    public void write(byte[] b) throws IOException {
        if ( ! isOutput ) return;
        if ( os == null ) {
            if ( dataout != null ) dataout.write(b);
        } else {
            os.write(b);
        }
    }
    public void write(int b) throws IOException {
        if ( ! isOutput ) return;
        if ( os == null ) {
            if ( dataout != null ) dataout.write(b);
        } else {
            os.write(b);
        }
    }
    public void write(byte[] b, int off, int len) throws IOException {
        if ( ! isOutput ) return;
        if ( os == null ) {
            if ( dataout != null ) dataout.write(b, off, len);
        } else {
            os.write(b, off, len);
        }
    }
    /**
     * Only streams are flushed; a DataOutput target has no flush method and is left alone.
     */
    public void flush() throws IOException {
        if ( ! isOutput ) return;
        if ( os == null ) return;
        os.flush();
    }


    /**
     * The byte from readByte is masked to 0..255 so it matches InputStream.read. At end of data a
     * DataInput throws EOFException rather than returning -1, so -1 comes back only when no source
     * is set.
     */
    public int read() throws IOException {
        if ( ! isInput ) throw new IOException("trying to read from a non-input device");
        if ( is == null ) {
            if ( datain != null ) return((int)datain.readByte()&0xFF);
            return -1;
        } else {
            return is.read();
        }
    }
    /**
     * A data source fills the whole array or throws EOFException, so its count is always b.length;
     * a stream may return fewer bytes.
     */
    public int read(byte[] b) throws IOException {
        if ( ! isInput ) throw new IOException("trying to read from a non-input device");
        if ( is == null ) {
            if ( datain != null ) {
                datain.readFully(b);
                return b.length;
            }
        } else {
            return is.read(b);
        }
        return -1;
    }
    public int read(byte[] b, int off, int len) throws IOException {
        if ( ! isInput ) throw new IOException("trying to read from a non-input device");
        if ( is == null ) {
            if ( datain != null ) {
                datain.readFully(b, off, len);
                return len;
            }
        } else {
            return is.read(b, off, len);
        }
        return -1;
    }


    /**
     * The cast keeps only the low eight bits, so an end-of-stream -1 comes back as the byte -1
     * rather than as an error.
     */
    public byte readByte() throws IOException {
        return (byte) this.read();
    }
    public void readFully(byte[] b) throws IOException {
        this.readFully(b, 0, b.length);
    }
    /**
     * Repeats read until len bytes arrive, since one stream read may return fewer; a negative
     * count means the source ended early and raises EOFException.
     */
    public void readFully(byte[] b, int off, int len) throws IOException {
        int n = 0;
        while ( n < len ) {
            int r = this.read(b, off + n, len - n);
            if ( r < 0 ) throw new EOFException();
            n += r;
        }
    }

    /**
     * Data objects are closed only when no stream is set, and only if they are RandomAccessFile,
     * since DataInput and DataOutput declare no close method.
     */
    public void close() throws IOException
    {
        if ( os != null ) os.close();
        if ( is != null ) is.close();
        if ( os == null && is == null ) {
            // Are we a RandomAccessFile and can be dual?
            if ( datain != null && datain instanceof RandomAccessFile) ((RandomAccessFile)datain).close();
            if ( dataout != null && dataout instanceof RandomAccessFile) ((RandomAccessFile)dataout).close();
        }
    }
    /**
     * A stream that reports 0 is reported as 1, so callers see a stream source as always having
     * input. A data source, or no stream at all, reports 0.
     */
    public int available() throws IOException
    {
        if ( is != null ) {
            int n = is.available();
            if ( n == 0 ) return 1;
            return n;
        }
        return 0;
    }


}
