/*
 * Exposes a listening TCP port as a stream file. init binds a ServerSocket on a port taken from
 * the name. Each open() blocks in accept() and stores the client socket and its data streams in a
 * SocketGroup keyed by the calling thread. Threads sharing one instance therefore share the
 * listening socket, but each reads and writes only its own connection, so init must come before
 * open, and read, write, flush and close must run on the thread that opened. Writes are cut into
 * MAX_LENGTH blocks; reads either fill raw bytes or return one space-padded line.
 */
package com.welbenex.ecs.exec.fileprotocol;

import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.FileProtocol;
import com.welbenex.ecs.exec.Variable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

public class server implements FileProtocol, FileConstants
{

	public void setBuffering(boolean read,boolean write)      	{}

	/**
	 * A size of zero or less stores -1, which makes read and write pass whole requests to the
	 * stream instead of cutting them into blocks of this size.
	 */
	public void setBlockSize(int size)							{	this.MAX_LENGTH = size > 0 ? size : -1;	}

	public void setOpenSleep(int value)							{}

	public static final String getProtocol()					{	return "server";	}

	////////////////////////////////////////////////////////////////////////////////////////////
	// Once the server has been initiated, later calls to init() will not
	// attempt to open the server port again.
	private boolean alreadyInited = false;
	/**
	 * Only the first call on this instance that binds a port sets alreadyInited; every later call
	 * on this instance returns false. A null name returns true without listening.
	 */
	public final boolean init(String filename,boolean lineSequential)
	{
		if (filename != null) {
			filename = filename.trim();
		}
		// alreadyInited is tested before the null check, so once a bind has succeeded even a null
		// name returns false.
		if (alreadyInited) {
			return false;
		}
		if (filename == null) {
			return true;
		}

		this.lineSequential = lineSequential;
		// The prefix test ignores case, and the seven characters removed are exactly the prefix.
		if (filename.toUpperCase().startsWith("SERVER:")) {
			filename = filename.substring(7);
		}
		this.readable = true;
		this.writable = true;
		// Only the text after the first colon is used as the port and the text before it is
		// dropped, so "SERVER:host:9000" listens on 9000; a port that does not parse as an
		// integer, such as "abc", gives port 80.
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
		// Client sockets are not opened here; they are accepted in open().
		try {
			if (this.ssocket != null) {
				this.ssocket.close();
				this.ssocket = null;
			}
			// A bind failure, such as a port already in use, returns false and leaves
			// alreadyInited false, so init can be called again.
			ServerSocket tempServerSocket = new ServerSocket(port);
			// Only set ssocket after the port was bound successfully.
			this.ssocket = tempServerSocket;
			alreadyInited = true;
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

		public final void setLineSequential(boolean state)
		{
			this.lineSequential = state;
		}

		/**
		 * Writes to the calling thread's connection and flushes after each block, e.g. nbytes 2500
		 * with MAX_LENGTH 1000 gives writes of 1000, 1000 and 500. Returns 0 on success, -48 when
		 * this thread has no open writable stream, and -93 when the stream throws.
		 */
		public int write(byte buf[],int offset,int nbytes)
		{
			if (!isOpen()) {
				return -48;
			}
			if (!isWritable()) {
				return -48;
			}
			SocketGroup group = getSocketGroup();
			if (group == null) {
				return -48;
			}
			DataOutputStream os = group.os;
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
		 * Reads from the calling thread's connection and returns the count of bytes stored, or -47
		 * when this thread has no open connection.
		 */
		public int read(byte buf[],int offset,int numBytes)
		{
			if (!isOpen()) {
				return -47;
			}
			SocketGroup group = getSocketGroup();
			if (group == null) {
				return -47;
			}
			DataInputStream is = group.is;
			if (is == null) {
				return -47;
			}

			int i = -1;
			// Pending output is pushed to the client first, so anything written earlier reaches it
			// before this thread blocks waiting for input.
			flush();
			boolean isEOF;
			try {
				if (!lineSequential) {
					// Raw mode keeps reading until numBytes are stored or the stream reports no
					// more data, so a short read is not an error. Only reading nothing, or an
					// exception, returns -10, and an exception also discards the count already
					// stored.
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
								// numBytes has already been reduced by what was read, so it
								// holds the bytes still wanted.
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
							// With a block size set, each call asks for at most MAX_LENGTH bytes
							// until the remainder fits, e.g. numBytes 2500 with MAX_LENGTH 1000
							// asks for 1000 and 1000, then the loop below asks for the last 500.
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
				// A 0 byte escapes the next byte, which is then stored as is even when it is 0,
				// 10, 13 or 26. Unescaped, 10 ends the line, 13 is dropped, and 26 ends the line
				// and marks end of file.
				boolean nextCharIsEscape = false;
				isEOF = false;
				try {
					do {
						ch = is.read();
						if (ch < 0) {
							finished = true;
							isEOF = true;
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
										isEOF = true;
										break;
									default:
										// Bytes past numBytes are still consumed up to the end of
										// the line but discarded, so an overlong line is cut short
										// rather than split across reads.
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
					// Remote client has hung up.
					isEOF = true;
				}
				// The unused tail is padded with spaces, e.g. "AB\r\n" read into 5 bytes stores
				// "AB" plus three spaces and returns 2; an empty line returns 0, not -10.
				for (int j = i; j < numBytes; j++) {
					buf[offset + j] = Variable.SPACE_BYTE;
				}
			} catch(Exception ex) {
				return -10;
			}
			// An end of file with no data returns -10; a partial line before it is padded and
			// its length is reported.
			return (isEOF && i == 0) ? -10 : i;
		}

		/**
		 * Returns -30 when the calling thread has no connection. The group is removed before its
		 * socket is closed, so even if closing throws, the next open() on this thread builds a new
		 * group.
		 */
		public final int close(int lockType)
		{
			SocketGroup group = getSocketGroup();
			if (group == null) {
				return -30;
			}
			group.open=false;
			removeSocketGroup();
			if (group.socket != null) {
				try {
					group.socket.close();
				}
				catch (Exception e) {
					return -30;
				}
			}
			try {
				// Bit 0x10 also closes the listening socket. After that, open() returns -30, and
				// init() does not bind again because alreadyInited stays true.
				if ((lockType & 0x10) != 0) {
					if (this.ssocket != null) {
						this.ssocket.close();
						this.ssocket = null;
					}
				}
				return 0;
			}
			catch (Exception e) {
				return -30;
			}
		}

		/**
		 * Blocks in accept() until a client connects. A closed group left for this thread is
		 * reused. The group is stored before the listening socket is checked, so a failed open
		 * leaves it registered with open false and returns -30.
		 */
		public final int open(int lockMode)
		{
			try {
				SocketGroup group = getSocketGroup();
				if (group == null) {
					group = new SocketGroup();
					setSocketGroup(group);
				} else {
					if (group.open) {
						return -41;	// File already open
					}
				}

				if (this.ssocket == null) {
					return -30;
				}
				group.socket = this.ssocket.accept();
				group.is = new DataInputStream(group.socket.getInputStream());
				group.os = new DataOutputStream(group.socket.getOutputStream());
				group.open = true;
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

		/**
		 * Only the calling thread's connection counts; another thread's open connection does not
		 * make this true.
		 */
		public final boolean isOpen()					{	SocketGroup group = getSocketGroup();
															if (group != null) {
																return group.open;
															} else {
																return false;
															}
														}

		public final int readLock(long pos,int numBytes) {	return 0;	}

		public final boolean readUnlock(long pos,int numBytes) {return true;}

		public final boolean readUnlock(int id)			{	return true;}

		public final int writeLock(long pos,int numBytes) {	return 0;	}

		public final boolean writeUnlock(long pos,int numBytes) {return true;}

		public final boolean writeUnlock(int id)		{	return true;}


	/**
	 * Returns the calling thread's connected socket, or otherwise the listening socket, which is
	 * null before a bind or after a close with bit 0x10.
	 */
	public final Object getObject()						{
			SocketGroup group = getSocketGroup();
			Socket socket;
			if (group != null) {
				socket = group.socket;
				if (socket != null) {
					return socket;
				}
			}
			return ssocket;
		}

	public server()										{}

	/**
	 * Flushes only the calling thread's stream; a missing group and a failing flush are both
	 * ignored.
	 */
	public void flush()
	{
		try {
			SocketGroup group = getSocketGroup();
			if (group == null) {
				return;
			}
		    if (group.os != null) {
				group.os.flush();
		    }
		} catch (Exception e) { }
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	private ServerSocket ssocket=null;
	private int port = 0;
	private boolean readable = true;
	private boolean writable = true;
	private boolean lineSequential = false;
	private int MAX_LENGTH = -1;

	/**
	 * One accepted connection, its two streams and its open flag; close() clears the flag before
	 * dropping the group.
	 */
	private class SocketGroup {
		public Socket socket;
		public DataInputStream is;
		public DataOutputStream os;
		public boolean open;
	}

	/**
	 * Hashtable synchronizes access from many threads. An entry is removed only by close() on its
	 * own thread, so a thread that never closes keeps its group referenced.
	 */
	private Hashtable<Thread,SocketGroup> socketMapping = new Hashtable<Thread, SocketGroup>();

	/**
	 * Returns null when the calling thread has no entry.
	 */
	private SocketGroup getSocketGroup()
	{
		SocketGroup s;
		Thread t = Thread.currentThread();
		Object o = socketMapping.get(t);
        try { s = (SocketGroup)o; } catch(Exception ex) { s = null; }
        return s;
	}
	private void removeSocketGroup()
	{
		Thread t = Thread.currentThread();
		socketMapping.remove(t);
	}
	private void setSocketGroup(SocketGroup s)
	{
		Thread t = Thread.currentThread();
		socketMapping.put(t,s);
	}

}
