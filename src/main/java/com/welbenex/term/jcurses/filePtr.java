package com.welbenex.term.jcurses;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * <p>THis is wrapper for java stream handlers so they can be used as C file pointers.</p>
 * <p>All writes (if allowed) goto the {@link #os os} OutputStream if non-null else they
 * goto the {@link #dataout dataout} DataOutput's.</p>
 * <p>All reads (if allwed) read from the {@link #is is} InputStream if non-null else they
 * read from the {@link #datain datain} DataInput's .</p>
 * <p>All reads may returns -1 indicating no more data.</p>
 */
public class filePtr {
	
	private boolean isOutput = false;
	private boolean isInput = false;

	private OutputStream os = null;
	private InputStream is = null;
	private  DataInput datain = null;
	private DataOutput dataout = null;

	/**
	 * Create a filePtr that goes to the {@link #os os}=System.out and {@link #is is}=System.in
	 */
	public filePtr() {
		isOutput = true;
		isInput = true;
		os = System.out;
		is = System.in;
	}
	/**
	 * Create a filePtr that goes to the {@link #os os}=Specified OutputStream
	 */
	public filePtr(OutputStream os) {
		isOutput = true;
		this.os = os;
	}
	/**
	 * Create a filePtr that read from the {@link #is is}=Specified InputStream
	 */
	public filePtr(InputStream is) {
		isInput = true;
		this.is = is;
	}
	/**
	 * Create a filePtr that goes to the {@link #os os}=Specified OutputStream and reads 
	 * from the {@link #is is}=Specified InputStream
	 */
	public filePtr(InputStream is, OutputStream os) {
		isOutput = true;
		this.os = os;
		isInput = true;
		this.is = is;
	}
	/**
	 * Create a filePtr that goes to the {@link #dataout dataout}=Specified DataOutput
	 * or reads from the {@link #datain datain}=Specified DataInput depening on the object
	 * passed in (can't do both).
	 */
	public filePtr(Object ob) throws IOException {
		if (ob instanceof DataInput) {
			datain = (DataInput)ob;
			isInput = true;
		} else if (ob instanceof DataOutput) {
			dataout = (DataOutput)ob;
			isOutput = true;
		} else {
			throw new IOException("Object: '" + ob + "' not supported by filePtr");
		}
	}
	/**
	 * Set reading InputStream only.
	 */
	public void setIO(InputStream is) {
		isInput = true;
		this.is = is;
	}
	/**
	 * Set writting OutputStream only.
	 */
	public void setIO(OutputStream os) {
		isOutput = true;
		this.os = os;
	}
	/**
	 * Set reading  InputStream and writting OutputStream.
	 */
	public void setIO(InputStream is, OutputStream os) {
		isInput = true;
		this.is = is;
		isOutput = true;
		this.os = os;
	}
	/**
	 * Set either reading DataInput or writting DataOutput
	 */
	public void setIO(Object ob) throws IOException {
		if (ob instanceof DataInput) {
			datain = (DataInput)ob;
			isInput = true;
		} else if (ob instanceof DataOutput) {
			dataout = (DataOutput)ob;
			isOutput = true;
		} else {
			throw new IOException("Object: '" + ob + "' not supported by filePtr");
		}
	}
	/**
	 * Writes are silently dropped when no output was configured; os takes priority over dataout
	 * when both are set.
	 */
	public void write(byte[] b) throws IOException {
		if (!isOutput) return;
		if (os == null) {
			if (dataout != null) dataout.write(b);
		} else {
			os.write(b);
		}
	}
	public void write(int b) throws IOException {
		if (!isOutput) return;
		if (os == null) {
			if (dataout != null) dataout.write(b);
		} else {
			os.write(b);
		}
	}
	public void write(byte[] b, int offset, int len) throws IOException {
		if (!isOutput) return;
		if (os == null) {
			if (dataout != null) dataout.write(b, offset, len);
		} else {
			os.write(b, offset, len);
		}
	}
	public void flush() throws IOException {
		if (!isOutput) return;
		if (os == null) return;
		os.flush();
	}
	
	
	/**
	 * Reading from a pointer with no input configured throws, unlike writes which are ignored. A
	 * DataInput at end of data throws EOFException rather than returning -1.
	 */
	public int read() throws IOException {
		if (!isInput) throw new IOException("trying to read from a non-input device");
		if (is == null) {
			if (datain != null) return datain.readByte() & 0xff;
			return -1;
		} else {
			return is.read();
		}
	}
	/**
	 * The DataInput path either fills the whole buffer or throws, so it returns b.length; the
	 * stream path may return fewer bytes.
	 */
	public int read(byte[] b) throws IOException {
		if (!isInput) throw new IOException("trying to read from a non-input device");
		if (is == null) {
			if (datain != null) {
				datain.readFully(b);
				return b.length;
			}
			return -1;
		} else {
			return is.read(b);
		}
	}
	public int read(byte[] b, int offset, int len) throws IOException {
		if (!isInput) throw new IOException("trying to read from a non-input device");
		if (is == null) {
			if (datain != null) {
				datain.readFully(b, offset, len);
				return len;
			}
			return -1;
		} else {
			return is.read(b, offset, len);
		}
	}
	public byte readByte() throws IOException {
		int b = read();
		return (byte)b;
	}
	/**
	 * With an InputStream this reads until the buffer is full, and throws EOFException at the end
	 * of the input.
	 */
	public void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}
	public void readFully(byte[] b, int offset, int len) throws IOException {
		int n = 0;
		while (n < len) {
			int r = read(b, offset + n, len - n);
			if (r < 0) throw new java.io.EOFException();
			n += r;
		}
	}	
	/**
	 * Data objects are closed only when no stream is set, and only if they are RandomAccessFile;
	 * other DataInput or DataOutput objects stay open.
	 */
	public void close() throws IOException {
		if (os != null) os.close();
		if (is != null) is.close();
		if (os == null && is == null) {
			if (datain != null && datain instanceof RandomAccessFile) ((RandomAccessFile)datain).close();
			if (dataout != null && dataout instanceof RandomAccessFile) ((RandomAccessFile)dataout).close();
		}
	}
	/**
	 * An InputStream reporting 0 is turned into 1, so callers never see 0 while a stream is set
	 * and may then block in read. Without a stream this is always 0.
	 */
	public int available() throws IOException {
		if (is != null) {
			int count = is.available();
			if (count == 0) return 1; 
			return count;
		} else {
		    return 0;
		}
		
	} 
	
}
