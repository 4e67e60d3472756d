/*
 * Connects out to a TCP host and port and exposes the connection as a stream file. init only
 * records the name, and each open() parses it again, connects, and keeps the socket and its data
 * streams in instance fields. Every thread using one instance therefore shares a single
 * connection, and init must come before open. Writes are cut into MAX_LENGTH blocks; reads either
 * fill raw bytes or return one space-padded line.
 */
package com.welbenex.ecs.exec.fileprotocol;

import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.FileProtocol;
import com.welbenex.ecs.exec.Variable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class socket implements FileProtocol, FileConstants
{

	public void setBuffering(boolean read,boolean write)      	{}

	public void setBlockSize(int size)
	{
	    // Zero or less stores -1, meaning requests go to the stream whole instead of in blocks.
	    this.MAX_LENGTH = size > 0 ? size : -1;
	}

	public void setOpenSleep(int value)							{}

	public static final String getProtocol()					{	return "socket";	}

	public final boolean init(String filename,boolean lineSequential)
	{
		if (filename != null) {
			filename = filename.trim();
		}
		// The trimmed name is kept with its prefix so that open() can parse it again; the port
		// worked out below is recomputed there.
		this.filename = filename;
		this.lineSequential = lineSequential;
		if (filename.toUpperCase().startsWith("SOCKET:")) {
			filename = filename.substring(7);
		}
		this.readable = true;
		this.writable = true;
		// E.g. "SOCKET:localhost:7000" gives port 7000; a name that does not parse as a port gives
		// port 80.
		int i = filename.indexOf(':');
		if (i >= 0) {
			try {
				this.port = (Integer.valueOf(filename.substring(i+1))).intValue();
			}
			catch (Exception e) {
				port = 80;
			}
			filename = filename.substring(0,i);
		} else {
			try {
				this.port = (Integer.valueOf(filename)).intValue();
			}
			catch (Exception e) {
				port = 80;
			}
		}
		// Sockets are not opened here; they are opened in open().
		return true;
	}

		public final void setLineSequential(boolean state)
		{
			this.lineSequential = state;
		}

		/**
		 * Writes to the shared connection and flushes after each block, e.g. 2500 bytes with
		 * MAX_LENGTH 1000 go out as 1000, 1000 and 500. Returns 0, -48 when not open or not
		 * writable, or -93 when the stream throws.
		 */
		public int write(byte buf[],int offset,int nbytes)
		{
			if (!isOpen()) {
				return -48;
			}
			if (!isWritable()) {
				return -48;
			}
			if (os == null) {
				return -48;
			}
			try {
			    if (MAX_LENGTH <= 0) {
			        os.write(buf,offset,nbytes);
					flush();
			    } else {
			        while (nbytes > MAX_LENGTH) {
			            os.write(buf,offset,MAX_LENGTH);
			            offset += MAX_LENGTH;
			            nbytes -= MAX_LENGTH;
						flush();
			        }
			        if (nbytes > 0) {
			            os.write(buf,offset,nbytes);
						flush();
			        }
		        }
			} catch (IOException ex) {
				return -93;
			}
			return 0;
		}

		/**
		 * Returns the count of bytes stored, -47 when not connected, or -10 when nothing could be
		 * read.
		 */
		public int read(byte buf[],int offset,int numBytes)
		{
			if (!open) {
				return -47;
			}
			if (is == null) {
				return -47;
			}

			int i = -1;
			// Output written earlier is pushed to the peer before this call blocks waiting for its
			// reply.
			flush();
			boolean isEOF;
			try {
				if (!lineSequential) {
					// Raw mode reads until numBytes are stored or the stream ends. An exception
					// resets the count to -1, so bytes already stored are reported as -10.
					i=0;
					int bytesRead=0;
					if (MAX_LENGTH <= 0) {
						try {
							for(;;) {
								bytesRead = is.read(buf,offset,numBytes);
								if (bytesRead <= 0) {
									break;
								}
								offset += bytesRead;
								numBytes -= bytesRead;
								i += bytesRead;
								// numBytes shrinks as bytes arrive, so the loop ends once no
								// bytes are still wanted.
								if (numBytes <= 0) {
									break;
								}
							}
						}
						catch (Exception e) {
							i = -1;
						}
					} else {
						try {
							while (numBytes > MAX_LENGTH) {
								bytesRead = is.read(buf,offset,MAX_LENGTH);
								if (bytesRead <= 0) {
									break;
								}
								offset += bytesRead;
								numBytes -= bytesRead;
								i+=bytesRead;
							}
							if (numBytes > 0) {
								for(;;) {
									bytesRead = is.read(buf,offset,numBytes);
									if (bytesRead <= 0) {
										break;
									}
									offset += bytesRead;
									numBytes -= bytesRead;
									i+=bytesRead;
									if (numBytes <= 0) {
										break;
									}
								}
							}
						} catch (Exception e) {
							i = -1;
						}
					}
					if (i <= 0) {
						return -10;
					}
					return i;
				}


				/////////////////////////////////////////
				// lineSequential=true
				i = 0;
				int ch = 0;
				boolean finished = false;
				// A 0 byte escapes the next byte, storing it as is; unescaped, 10 ends the line,
				// 13 is dropped and 26 ends it as end of file.
				boolean nextCharIsEscape = false;
				isEOF = false;
				try {
					do {
						ch = is.read();
						if (ch < 0) {
							finished = true;
							// The stream ending after part of a line is not end of file: the
							// partial line is padded and its length returned, and only an empty
							// read gives -10.
							isEOF = (i == 0);
						}
						else if (ch==0 && !nextCharIsEscape) {
							nextCharIsEscape = true;
						}
						else {
							if (!nextCharIsEscape) {
								switch(ch) {
									case 10:
										finished = true;
										break;
									case 13:
										break;		// ignore
									case 26:	// ctrl-Z is EOF
										finished = true;
										// ctrl-Z sets end of file even after bytes were stored, so
										// such a line returns -10 although buf holds its bytes.
										isEOF = true;
										break;
									default:
										if (i<numBytes) {
											buf[offset+i] = (byte) (ch & 0xFF);
											i++;
										}
										break;
								}
							} else {
								if (i<numBytes) {
									buf[offset+i] = (byte) (ch & 0xFF);
									i++;
								}
							}
							nextCharIsEscape = false;
						}
					} while (!finished);
				}
				catch (Exception e) {
					// Remote side has hung up.
					isEOF = (i == 0);
				}
				// Pads the rest with spaces, e.g. "AB\n" into 4 bytes leaves "AB" plus two spaces
				// and returns 2.
				for (int j = i; j < numBytes; j++) {
					buf[offset + j] = Variable.SPACE_BYTE;
				}
			} catch(Exception ex) {
				return -10;
			}
			return isEOF ? -10 : i;
		}

		/**
		 * open is cleared first, so even when closing the socket throws and -30 is returned,
		 * isOpen() is false and a new open() may connect; on that path the old socket and streams
		 * stay in the fields.
		 */
		public final int close(int lockType)
		{
			open = false;
			if (socket != null) {
				try {
					socket.close();
					socket = null;
				}
				catch (Exception e) {
					return -30;
				}
			}
			is = null;
			// With os null, flush() does nothing until the next open().
			os = null;
			return 0;
		}

		/**
		 * Returns -41 while connected, and -30 when the host cannot be resolved or reached.
		 */
		public final int open(int lockMode)
		{
			if (open) {
				return -41;	// File already open
			}

			// The name is parsed again on each open(); a name that is only a port, e.g. "8080",
			// connects to the loopback address.
			String filename = this.filename;
			if (filename.toUpperCase().startsWith("SOCKET:")) {
				filename = filename.substring(7);
			}
			int i = filename.indexOf(':');
			if (i >= 0) {
				try {
					this.port = (Integer.valueOf(filename.substring(i+1))).intValue();
				}
				catch (Exception e) {
					port = 80;
				}
				// "host:7000" connects to host on port 7000, and a non-numeric port falls back to
				// 80. Without a colon, a non-numeric name such as "myhost" is used as the host on
				// port 80.
				filename = filename.substring(0,i);
			} else {
				try {
					this.port = (Integer.valueOf(filename)).intValue();
					filename = null;	// a null host is the loopback address
				}
				catch (Exception e) {
					port = 80;
				}
			}
			try {
				socket = new Socket(filename,port);
				is = new DataInputStream(socket.getInputStream());
				os = new DataOutputStream(socket.getOutputStream());
				open = true;
				return 0;
			}
			catch (IOException ex) {
			}
			return -30;
		}

		public final long getFilePointer()				{	return -90;	}

		public final int seek(long pos)					{	return -90;	}

		public final long length()						{	return -90;	}

		public final int backup()						{	return 0;	}

		public final boolean isStream()					{	return true;	}

		public final boolean isReadable()				{	return readable;	}

		public final boolean isWritable()				{	return writable;	}

		public final boolean isSeekable()				{	return false;	}

		public final boolean isOpen()					{	return open;	}

		public final int readLock(long pos,int numBytes) {	return 0;	}

		public final boolean readUnlock(long pos,int numBytes) {return true;}

		public final boolean readUnlock(int id)			{	return true;}

		public final int writeLock(long pos,int numBytes) {	return 0;	}

		public final boolean writeUnlock(long pos,int numBytes) {return true;}

		public final boolean writeUnlock(int id)		{	return true;}


	/**
	 * Null before open() and after a close whose socket close succeeded.
	 */
	public final Object getObject()						{
			return socket;
		}

	public socket()										{}

	/**
	 * A failing flush is ignored, so write() still returns 0.
	 */
	public void flush()
	{
		try {
		    if (os != null) {
					os.flush();
		    }
		} catch (Exception e) { }
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	private String filename;
	private Socket socket=null;
	private int port = 0;
	private boolean readable = true;
	private boolean writable = true;
	private boolean lineSequential = false;
	private boolean open = false;
	private DataInputStream is;
	private DataOutputStream os;
	private int MAX_LENGTH = -1;

}
