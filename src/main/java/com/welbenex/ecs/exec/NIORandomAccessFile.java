package com.welbenex.ecs.exec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * RandomAccessFile that buffers reads and writes in a NIO ByteBuffer.
 * It keeps track of the current file position itself and refills or flushes
 * the buffer when that position moves outside the buffered area. Buffering is
 * switched off when most recent accesses fall outside the buffer.
 */
public class NIORandomAccessFile extends RandomAccessFile {
	/**
	 * Holds only the last name component of the path, not the full path.
	 */
	String filename;
	/**
	 * True when the latest access was a read. syncPositions uses it to choose between refilling
	 * the buffer and preparing it for puts.
	 */
	boolean reading;
	/**
	 * True while the buffer holds bytes that have not yet been written to the channel.
	 */
	boolean dirty;
	/**
	 * Stays set until the first access that lands inside the initial window; initPos then anchors
	 * the window at filePos.
	 */
	boolean firstTime;

	/**
	 * Only the value "DDNAME" is looked at. It stops syncPositions from ever disabling the buffer.
	 */
	private String bufferType = null;

	private ByteBuffer buf;
	private FileChannel fileChannel;

	// bufOps and notBufOps, track our recent buffer ops
	// in the last 32 I/O operations
	private int bufOps; // if 0, not recent buffer access
	/**
	 * Each access shifts one bit into both registers: a 1 into the matching one and a 0 into the
	 * other. Each int therefore remembers only the last 32 accesses.
	 */
	private int notBufOps;

	private long filePos; // current file position
	private long fileLength; // length of the file
	private long bufStartFilePos; // starting file position of buffer
	private long bufEndFilePos; // ending file position of buffer
	// As we scan through a file writing, we may not want the whole
	// end of the file rewritten, as we seek to other file positions.
	private int writeLimit; // if 0, nothing is pending to be written
	/**
	 * Number of valid bytes counted from the start of the buffer; flush writes exactly this many.
	 */
	private int bytesInBuf;
	private final int bufSize;

	/**
	 * Nothing in this class clears this flag once it is set.
	 */
	private boolean bufferDisabled;
	private final static int DEFAULT_BUF_SIZE = 1024*1024; // 1MB

	/**
	 * @param filename
	 *          Java filename, relative or absolute path.
	 * @param filemode
	 *          "r" for reading only, "rw" for reading and writing.
	 * @param bufsize
	 *          bufsize
	 * @param bufType
	 *          buffer type; "DDNAME" keeps buffering always enabled.
	 * @throws IOException
	 *          if the file cannot be opened
	 */
	public NIORandomAccessFile(String filename, String filemode, int bufsize,
			String bufType) throws IOException {
		this(new File(filename), filemode, bufsize);
		bufferType = bufType;
	}

	/**
	 * @param filename
	 *          java.io.File name to open
	 * @param filemode
	 *          "r" for reading only, "rw" for reading and writing.
	 * @param bufsize
	 *          bufsize
	 * @param bufType
	 *          buffer type; "DDNAME" keeps buffering always enabled.
	 * @throws IOException
	 *          if the file cannot be opened
	 */
	public NIORandomAccessFile(File filename, String filemode, int bufsize,
			String bufType) throws IOException {
		this(filename, filemode, bufsize);
		bufferType = bufType;
	}

	/**
	 * @param filename
	 *          Java filename, relative or absolute path.
	 * @param filemode
	 *          "r" for reading only, "rw" for reading and writing.
	 * @param bufsize
	 *          bufsize
	 * @throws IOException
	 *          if the file cannot be opened
	 */
	public NIORandomAccessFile(String filename, String filemode, int bufsize)
			throws IOException {
		this(new File(filename), filemode, bufsize);
	}

	/**
	 * @param filename
	 *          : java.io.File name to open
	 * @param filemode
	 *          "r" for reading only, "rw" for reading and writing.
	 * @param bufsize
	 *          bufsize
	 * @throws IOException
	 *          if the file cannot be opened
	 */
	public NIORandomAccessFile(File filename, String filemode, int bufsize)
			throws IOException {
		super(filename, filemode);

		this.filename = filename.getName();
		fileChannel = this.getChannel();
		// All positions start at 0, so position 0 lies inside the initial window 0..0. The first
		// access therefore takes the firstTime path in syncPositions.
		bytesInBuf = writeLimit = (int) (bufEndFilePos = bufStartFilePos = filePos = 0);
		bufOps = notBufOps = 0;
		fileLength = fileChannel.size();
		reading = true;
		firstTime = true;
		dirty = false;

		// Buffers of 8192 bytes or more are allocated outside the heap; smaller ones are heap
		// arrays.
		if (bufsize > 8191) {
			buf = ByteBuffer.allocateDirect(bufsize);
		} else
			buf = ByteBuffer.allocate(bufsize);

		bufSize = bufsize;
		// Setting position equal to limit leaves nothing remaining, so the first read goes to the
		// channel.
		buf.position(buf.limit());

	}

	/**
	 * @param filename
	 *          : java.io.File name to open
	 * @param filemode
	 *          "r" for reading only, "rw" for reading and writing.
	 * @throws IOException
	 *          if the file cannot be opened
	 */
	public NIORandomAccessFile(File filename, String filemode) throws IOException {
		this(filename, filemode, DEFAULT_BUF_SIZE);
		// Replaces the channel size taken by the delegated constructor with File.length().
		fileLength = filename.length();
	}

	/**
	 * @param filename
	 *          Java filename, relative or absolute path.
	 * @param filemode
	 *          "r" for reading only, "rw" for reading and writing.
	 * @throws IOException
	 *          if the file cannot be opened
	 */
	public NIORandomAccessFile(String filename, String filemode)
			throws IOException {
		this(new File(filename), filemode, DEFAULT_BUF_SIZE);
	}

	/**
	 * @return int of the next byte in this RandomAccessFile.
	 * @throws IOException
	 *          if an I/O error occurs
	 * @see RandomAccessFile#read()
	 */
	public final int read() throws IOException {
		// Unbuffered reads go through RandomAccessFile. filePos is advanced by hand so
		// getFilePointer stays in step.
		if (isBufferDisabled()) {
			int c = super.read();
			if (c != -1)
				filePos++;
			return c;
		}
		reading = true;
		switch (syncPositions()) {
		case -1:
			return -1; // EOF
		case 1:
			// Buffering is now off, so this call takes the unbuffered branch above.
			return read(); // buffer disabled
		default:
		}
		int bufRemaining = buf.remaining();
		if (bufRemaining == 0) {
			buf.clear();
			fileChannel.position(filePos);
			int bytesRead = fileChannel.read(buf);
			// bufRemaining is 0 here, so a read of zero bytes also counts as end of file.
			if (bytesRead == -1 || (bufRemaining + bytesRead) < 1) {
				return -1; // EOF
			}
			buf.flip();
		}
		filePos++;
		// Masking maps the byte into 0..255, so a stored 0xFF returns 255 and cannot be mistaken
		// for -1.
		return buf.get() & 0xff;
	}

	/**
	 * @param b
	 *          byte buffer to read into
	 * @param off
	 *          offset of byte buffer
	 * @param len
	 *          length of byte buffer to read in
	 * @return int of the next len bytes in this RandomAccessFile read into b
	 *         starting at off.
	 * @throws IOException
	 *          if an I/O error occurs
	 * @see RandomAccessFile#read(byte[], int, int)
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		if (isBufferDisabled()) {
			int n = super.read(b, off, len);
			if (n > 0)
				filePos += n;
			return n;
		}
		reading = true;
		switch (syncPositions()) {
		case -1:
			return -1; // EOF
		case 1:
			return read(b, off, len); // buffer disabled
		default:
		}
		int bufRemaining = buf.remaining();
		if (bufRemaining < len) {
			// keep the unread bytes and fill the rest of the buffer from the file;
			// buf.compact has position set to end of the unused data
			if (bufRemaining == 0)
				buf.clear();
			else
				buf.compact();

			bytesInBuf = buf.position();
			// The kept bytes already cover filePos onward, so the channel reads after them.
			// Example: filePos 1000 with 200 bytes kept reads from 1200.
			fileChannel.position(filePos + bytesInBuf);
			int bytesRead = fileChannel.read(buf);

			if (bytesRead == -1 && bytesInBuf == 0)
				return -1; // EOF

			bytesInBuf += bytesRead;
			buf.flip();

			bufRemaining = buf.remaining(); // now the bytes are flipped
		}

		if (bufRemaining >= len) {
			buf.get(b, off, len);
			filePos += len;
			return len;
		}

		buf.get(b, off, bufRemaining);
		filePos += bufRemaining;
		int bytesProcessed = bufRemaining;
		int offset = off + bufRemaining;
		int lenRemaining = len - bufRemaining; // what is still to be read
		// Each pass refills the whole buffer from filePos and moves the window there. At end of
		// file the loop stops and the shorter count is returned.
		while (len > bytesProcessed) {
			buf.clear(); // pos = 0, lim = capacity...
			fileChannel.position(filePos);
			bytesInBuf = fileChannel.read(buf);
			if (bytesInBuf == -1) { // EOF
				bytesInBuf = 0;
				buf.limit(buf.position());
				break; // while
			}
			bufStartFilePos = filePos;
			// The window always spans bufSize bytes, even when the read returned fewer.
			bufEndFilePos = bufStartFilePos + bufSize - 1;
			buf.flip(); // pos=0, limit = position, capacity still set ...
			bufRemaining = buf.remaining();
			if (lenRemaining <= bufRemaining) {
				buf.get(b, offset, lenRemaining);
				filePos += lenRemaining;
				bytesProcessed += lenRemaining;
				break; // while
			}
			buf.get(b, offset, bufRemaining);
			filePos += bufRemaining;
			bytesProcessed += bufRemaining;
			offset += bufRemaining;
			lenRemaining -= bufRemaining;
		}
		return bytesProcessed;
	}

	/**
	 * @param b
	 *          byte buffer to read into
	 * @return int of the next b.length bytes in this RandomAccessFile read into b.
	 * @throws IOException
	 *          if an I/O error occurs
	 * @see RandomAccessFile#read(byte[])
	 */
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length); // return number of bytes read...
	}

	/**
	 * @param b
	 *          int to write
	 * @throws IOException
	 *          if an I/O error occurs
	 * @see RandomAccessFile#write(int)
	 */
	public void write(int b) throws IOException {
		if (isBufferDisabled()) {
			super.write(b);
			filePos++;
			// The tracked length grows when a write passes its end.
			if (filePos > fileLength)
				fileLength = filePos;
			return;
		}
		reading = false;
		switch (syncPositions()) {
		case 1:
			// Buffering is now off, so this call takes the unbuffered branch.
			write(b);
			return;
		default:
		}
		int bufRemaining = buf.remaining();
		if (bufRemaining == 0) {
			// A full buffer is written out before it is reused.
			flush(false, false);
			buf.clear();
		}
		filePos++;
		dirty = true;
		buf.put((byte) b);
		// writeLimit marks the furthest byte put so far. bytesInBuf is raised to it so flush
		// covers every put byte.
		if (buf.position() > writeLimit)
			writeLimit = buf.position();
		if (writeLimit > bytesInBuf)
			bytesInBuf = writeLimit;
	}

	/**
	 * @param b
	 *          byte buffer to write
	 * @param off
	 *          offset in byte buffer to begin writing from
	 * @param len
	 *          len of byte buffer to write
	 * @throws IOException
	 *          if an I/O error occurs
	 * @see RandomAccessFile#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		if (isBufferDisabled()) {
			super.write(b, off, len);
			filePos += len;
			if (filePos > fileLength)
				fileLength = filePos;
			return;
		}
		reading = false;
		switch (syncPositions()) {
		case 1:
			super.write(b, off, len);
			return;
		default: // default should fall through
		}

		final int bufRemaining = buf.remaining();
		if (bufRemaining < len) {
			// more data than room left: fill this buffer,
			// then continue in fresh buffers

			dirty = true;
			buf.put(b, off, bufRemaining);
			// buf.position() now
			// set to end of buffer. Buffered, but unwritten file...
			filePos += bufRemaining;
			if (buf.position() > writeLimit) // what we want if we were to 'write'
				writeLimit = buf.position();
			if (writeLimit > bytesInBuf)
				bytesInBuf = writeLimit;

			int bytesProcessed = bufRemaining;
			int offset = off + bufRemaining;
			int lenRemaining = len - bufRemaining; // rest of the write
			buf.flip(); // pos=0, limit = position, so our putting limit covers
						// previous put
			syncPositions();
			buf.limit(buf.capacity());
			while (len > bytesProcessed) {
				// limit = capacity now
				int bufRemaining2 = buf.remaining();
				if (lenRemaining > bufRemaining2) {
					dirty = true;
					buf.put(b, offset, bufRemaining2);
					if (buf.position() > writeLimit)
						writeLimit = buf.position();
					if (writeLimit > bytesInBuf)
						bytesInBuf = writeLimit;

					buf.flip(); // sets position to 0 , limit to position
					filePos += bufRemaining2;
					bytesProcessed += bufRemaining2;
					offset += bufRemaining2;
					lenRemaining -= bufRemaining2;
					syncPositions();
					buf.limit(buf.capacity());
					continue; // while
				}
				dirty = true;
				buf.put(b, offset, lenRemaining);
				if (buf.position() > writeLimit)
					writeLimit = buf.position();
				if (writeLimit > bytesInBuf)
					bytesInBuf = writeLimit;

				// Position and limit are realigned by syncPositions on the next access.
				buf.flip();
				filePos += lenRemaining;
				bytesProcessed += lenRemaining;
				return;
			}
			return;
		}
		dirty = true;
		buf.put(b, off, len);
		filePos += len;
		if (buf.position() > writeLimit)
			writeLimit = buf.position();
		if (writeLimit > bytesInBuf)
			bytesInBuf = writeLimit;
	}

	/**
	 * @param b
	 *          byte buffer to write
	 * @throws IOException
	 *          if an I/O error occurs
	 * @see RandomAccessFile#write(byte[])
	 */
	public void write(byte[] b) throws IOException {
		if (isBufferDisabled()) {
			super.write(b);
			filePos += b.length;
			if (filePos > fileLength)
				fileLength = filePos;
		} else
			write(b, 0, b.length);
	}

	/**
	 * @return the file position tracked by this class.
	 * @see RandomAccessFile#getFilePointer()
	 */
	public long getFilePointer() throws IOException {
		// Returns the tracked position, which can differ from the channel position while bytes are
		// buffered.
		return filePos;
	}

	/**
	 * @return the length of the file as tracked by this class.
	 * @see RandomAccessFile#length()
	 */
	public long length() throws IOException {
		return fileLength;
	}

	/**
	 * Moves the file position; the buffer is realigned on the next read or write.
	 */
	public void seek(long pos) throws IOException {
		// Nothing is flushed here. The next read or write finds filePos outside the window and
		// flushes then.
		filePos = pos;
		fileChannel.position(filePos);
	}

	/**
	 * Writes buffer bytes 0..bytesInBuf-1 back at bufStartFilePos, then optionally forces them to
	 * disk. Example: bufStartFilePos 4096 and bytesInBuf 100 write file bytes 4096..4195.
	 */
	private void flush(boolean writeMetaData, boolean writeToDisk)
			throws IOException {
		// write the buffered bytes back to their place in the file
		if (writeLimit > 0 && dirty) {
			buf.position(bytesInBuf);
			fileChannel.position(bufStartFilePos);
			buf.flip(); // pos=0, limit=position
			fileChannel.write(buf);
			// The write may have grown the file, so the tracked length is taken from the channel.
			fileLength = fileChannel.size();
			writeLimit = 0;
		}
		if (writeToDisk)
			fileChannel.force(writeMetaData);
		// Leaves the channel at the tracked position for the next direct channel call.
		fileChannel.position(filePos);
		buf.flip(); // probably already flipped, but must be safe
		dirty = false;
	}

	/**
	 * @see RandomAccessFile#setLength(long)
	 */
	public void setLength(long newLength) throws IOException {
		// Buffered bytes reach the file before the length changes, so none are still pending when
		// it is cut.
		flush(false, true);
		fileChannel.truncate(newLength);
		fileLength = newLength;
		fileChannel.position(filePos);
	}

	/**
	 * @see RandomAccessFile#close()
	 */
	public void close() throws IOException {
		// The buffered path flushes with metadata and forces to disk before closing the channel.
		if (isBufferDisabled())
			super.close();
		else if (fileChannel.isOpen()) {
			flush(true, true);
			fileChannel.close();
		}
	}

	/**
	 * Anchors the window at filePos. Example: bufSize 1048576 and filePos 0 give the window
	 * 0..1048575.
	 */
	private void initPos() {
		firstTime = false;
		bufStartFilePos = filePos;
		bufEndFilePos = bufStartFilePos + bufSize - 1;
	}

	private boolean isBufferedPos() {
		// Both ends are inclusive.
		if ((filePos >= bufStartFilePos) && (filePos <= bufEndFilePos))
			return true;
		return false;
	}

	/**
	 * Aligns the buffer with filePos. Returns -1 at end of file when reading,
	 * 1 once buffering has been disabled, otherwise 0.
	 */
	private int syncPositions() throws IOException {
		// keep track of the number of recent sequential NIO accesses
		if (isBufferedPos()) { // filePos between bufStartFilePos, bufEndFilePos
			bufOps <<= 1;
			bufOps |= 1;
			notBufOps <<= 1;
			if (firstTime) {
				initPos();
				if (reading) {
					buf.position(buf.limit()); // imitate a read EOF
					return 0;
				}
			}
			// At this point, our filePos is in our buffer.
			if (reading) {
				// A clean buffer is read as it stands.
				if (!dirty || bytesInBuf <= 0)
					; // no need to do anything here
				else if (bytesInBuf > (adjustedBufPos())) {
					// Valid data remains past the current position, so the limit stops reads at
					// the last valid byte.
					buf.limit(bytesInBuf);
				} else {
					// Otherwise the written bytes are forced to disk and the buffer is reloaded
					// starting at filePos.
					flush(false, true); // write changes to disk
					buf.clear(); // empty space assumed in the buffer at this point
					bytesInBuf = 0; // fresh in the buffer here
					fileChannel.position(filePos);
					int bytesRead = fileChannel.read(buf);
					// End of file with nothing read counts as 0 bytes, so bytesInBuf does not go
					// negative.
					if (bytesRead == -1 && buf.position() == 0)
						bytesRead = 0; // handled
					bytesInBuf += bytesRead;
					buf.flip();
					// the buffer now starts at filePos
					bufStartFilePos = filePos;
					bufEndFilePos = bufStartFilePos + bufSize - 1;
				}
			} else
				// writing
				buf.limit(buf.capacity());
			buf.position(adjustedBufPos());
		} else { // filePos outside the buffer
			notBufOps <<= 1;
			notBufOps |= 1;
			bufOps <<= 1;
			int totBufOps = bitsOnTotal(bufOps);
			int totNotBufOps = bitsOnTotal(notBufOps);
			// Buffering is switched off when, among the last 32 accesses, outside accesses
			// outnumber inside ones and more than 9 are counted. Example: 6 outside and 4 inside
			// give 10, so buffering stops.
			if (totNotBufOps > totBufOps && (totBufOps + totNotBufOps) > 9
					&& !"DDNAME".equals(bufferType)) {
				setBufferDisabled(true);
			}
			if (dirty) {
				if (reading)
					flush(false, true); // write changes to disk
				else
					flush(false, false);
				// If the buffer was clean, this access still goes through the buffer; the next one
				// takes the unbuffered path.
				if (isBufferDisabled())
					return 1; // other buffer was disabled
			}
			// Reads at or past the tracked length end without touching the channel.
			if (reading && filePos >= fileLength)
				return -1; // EOF

			buf.clear(); // position =0
			bytesInBuf = 0;
			bufStartFilePos = filePos;
			bufEndFilePos = bufStartFilePos + bufSize - 1;
			if (reading) {
				buf.position(buf.limit()); // tell next read to really read
			} else { // writing
				// Writing inside existing data loads the current bytes first. flush writes
				// everything from the buffer start through bytesInBuf, and without this it would
				// write buffer contents over file bytes that were never put.
				if (bufStartFilePos < fileLength) {
					bytesInBuf = fileChannel.read(buf);
					if (bytesInBuf < 0)
						bytesInBuf = 0;
					buf.flip(); // pos=0,limit=position,cap=entire buffer
				} // else already pos = 0, lim = cap
			}
		}
		return 0;
	}

	/**
	 * Adjusts our virtual buffer position to the position in the actual NIO
	 * buffer.
	 */
	private int adjustedBufPos() {
		// Offset of filePos inside the window; a position before the window is clamped to 0.
		// Example: filePos 1500 and bufStartFilePos 1024 give 476.
		return (filePos > bufStartFilePos) ? (int) (filePos - bufStartFilePos) : 0;
	}

	/**
	 * Counts the set bits in value, as Integer.bitCount does.
	 */
	private int bitsOnTotal(int value) {
		int totOn = 0;
		for (int i = 0; i < 32; i++) {
			totOn += (value & (1 << i)) != 0 ? 1 : 0;
		}
		return totOn;
	}

	private boolean isBufferDisabled() {
		return bufferDisabled;
	}

	private void setBufferDisabled(boolean bufferDisabled) {
		this.bufferDisabled = bufferDisabled;
	}

	/**
	 * Position inside the NIO buffer, not in the file.
	 */
	public long getCurrentBufferPosition() {
		return buf.position();
	}
}
