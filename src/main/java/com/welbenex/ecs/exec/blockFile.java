package com.welbenex.ecs.exec;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class blockFile {
	protected static final boolean debugMode = false;
	private static final int CACHE_100_PERCENT_SIZE = 128;
	private static final int DEFAULT_PERCENT = 100;
	private BlockFileCache cache;

	public static void debug(String msg) {
		System.out.println("blockFile: " + msg);
	}

	protected void warning(String methodName, String msg) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.warning("basicFile." + methodName + ": " + msg);
	}

	// even block files are endian sensitive
	// byte 0 = major version byte 1 = minor version
	private byte majorVersion = 1;
	private byte minorVersion = 0;
	// 2-3 = headersize short
	protected short headerSize = 32;
	// 4-11 = number of blocks long
	private long numBlocks = 0;
	// 12-19 = number of holes long
	private long numHoles = 0;
	// 20-23 = blocksize int
	private int blockSize = 512;
	// 24-31 = pointer to first hole long
	private long holeRoot = -1;
	private byte[] headerBytes = new byte[minHeaderSize];
	private byte[] extendedHeader = null;

	public static final int minHeaderSize = 32;

	private String filename = null;
	protected smartFile file = new smartFile();;
	protected boolean isOpen = false;
	protected boolean readable = false;
	protected boolean writable = false;
	protected boolean extend = false;

	private boolean fileAlreadyExists = false;
	private int status = 0;

	protected LockRecord dataLockRecord = null;
	protected LockRecord idxLockRecord = null;
	protected boolean readOnlyCache = false;

	protected block rootBlock = null;

	public blockFile() {
		this((byte) 0, (byte) 0, 512);
	}

	public blockFile(byte majorVers, byte minorVers, int blockSize) {
		this(majorVers, minorVers, blockSize, new block(blockSize - block.headerLength), (short) 32);
	}

	public blockFile(byte majorVers, byte minorVers, int blockSize, block root) {
		this(majorVers, minorVers, blockSize, root, (short) 32);
	}

	public blockFile(byte majorVers, byte minorVers, int blockSize, block root, short headerSize) {
		this(majorVers, minorVers, blockSize, root, headerSize, null);
	}

	public blockFile(byte majorVers, byte minorVers, int blockSize, block root, short headerSize, byte[] extHeader) {
		this(majorVers, minorVers, blockSize, root, headerSize, extHeader, false);
	}

	public blockFile(byte majorVers, byte minorVers, int blockSize, block root, short headerSize, byte[] extHeader,
			boolean readOnlyCaching) {
		this.readOnlyCache = readOnlyCaching;
		// Cache sizing: with no IDXCACHE parameter the cache holds CACHE_100_PERCENT_SIZE (128)
		// blocks; a value that does not parse as an integer leaves percent at 100.
		int percent = DEFAULT_PERCENT;
		int CACHE_SIZE = CACHE_100_PERCENT_SIZE;

		String cacheVar = null;

		try {
			cacheVar = RuntimeEnvironment.getGlobalParameter("IDXCACHE");
		} catch (Throwable t) {
		}

		if (cacheVar != null) {
			try {
				percent = Integer.valueOf(cacheVar);
			} catch (Throwable t) {
			}

			// full-size B-tree cache, used to scale the block cache by the given percentage
			int bTree_100 = 32;
			// IDXCACHE is a percentage of a 32-entry B-tree cache, scaled back up to block units.
			// For example, 50 gives 16 B-tree entries, times 128/32 = 4, so 64 blocks. 0 gives a
			// cache size of 0, which disables caching in BlockFileCache.allocate.
			int bTree_CACHE_SIZE = (int) ((bTree_100) * (percent / 100.0f));

			if (bTree_100 > 0)
				CACHE_SIZE = bTree_CACHE_SIZE * (CACHE_100_PERCENT_SIZE / bTree_100);
			else
				CACHE_SIZE = 0;
		}

		cache = new BlockFileCache(CACHE_SIZE);
		this.majorVersion = majorVers;
		this.minorVersion = minorVers;
		rootBlock = root;
		// Both setters clamp: header size to at least 32 bytes, block size to at least 512 bytes.
		setHeaderSize(headerSize);
		setBlockSize(blockSize);

		// Any header space beyond the fixed 32 bytes becomes the extended header. A supplied array
		// is truncated to fit, and a shorter or null one leaves the rest zero-filled.
		if (headerSize > minHeaderSize) {
			extendedHeader = new byte[headerSize - minHeaderSize];
			if (extHeader == null)
				return;
			int length = extHeader.length;
			if (length > extendedHeader.length)
				length = extendedHeader.length;
			System.arraycopy(extHeader, 0, extendedHeader, 0, length);
		}
	}

	public void setReadOnlyCaching(boolean flag) {
		this.readOnlyCache = flag;
	}

	public void setLockRecords(LockRecord dataLockRecord, LockRecord idxLockRecord) {
		this.dataLockRecord = dataLockRecord;
		this.idxLockRecord = idxLockRecord;
		// Both lock records are bound to the same smartFile, so both arguments must be non-null.
		dataLockRecord.setFileObject(file);
		idxLockRecord.setFileObject(file);
	}

	/**
	 * Copy the file header to the first few bytes of the file this can only be done
	 * on a file opened for output
	 */
	public int writeHeaderInformation() {
		// Silently does nothing (returns 0) when the file is not open for output.
		if (!isWritable())
			return 0;
		headerBytes[0] = majorVersion;
		headerBytes[1] = minorVersion;
		// Fixed 32-byte layout, little endian: 0 major, 1 minor, 2-3 header size, 4-11 block
		// count, 12-19 hole count, 20-23 block size, 24-31 first hole.
		setBytesFromShort(headerBytes, 2, getHeaderSize());
		setBytesFromLong(headerBytes, 4, getNumberOfBlocks());
		setBytesFromLong(headerBytes, 12, getNumberOfHoles());
		setBytesFromInt(headerBytes, 20, getBlockSize());
		setBytesFromLong(headerBytes, 24, getHoleRoot());
		int returnCode;
		iostatus(returnCode = file.seek(0));
		if (returnCode < 0)
			return returnCode;
		iostatus(returnCode = file.write(headerBytes));
		if (returnCode < 0)
			return returnCode;
		int index = minHeaderSize;
		if (extendedHeader != null) {
			iostatus(returnCode = file.write(extendedHeader));
			if (returnCode < 0)
				return returnCode;
			index += extendedHeader.length;
		}
		// from version 1 on, the header is padded to a full block
		if (majorVersion > 0) {
			int bSize = getBlockSize();
			if (index < bSize) {
				byte[] nullbytes = new byte[bSize - index];
				iostatus(returnCode = file.write(nullbytes));
				if (returnCode < 0)
					return returnCode;
			}
		}
		return 0;
	}

	/**
	 * Read and update local variables from the file header.
	 */
	public int readHeaderInformation() {
		int returnCode;
		iostatus(returnCode = file.seek(0));
		if (returnCode < 0)
			return returnCode;
		iostatus(returnCode = file.read(headerBytes, 0, headerBytes.length, true));
		if (returnCode < 0)
			return returnCode;
		// The extended header length comes from the headerSize held in memory before this read,
		// not from the size stored in the bytes just read.
		if (extendedHeader == null || extendedHeader.length != headerSize - minHeaderSize)
			extendedHeader = new byte[headerSize - minHeaderSize];
		iostatus(returnCode = file.read(extendedHeader, 0, headerSize - minHeaderSize, true));
		if (returnCode < 0) {
			warning("readHeaderInformation", "could not read file header");
			return returnCode;
		}
		majorVersion = headerBytes[0];
		minorVersion = headerBytes[1];
		// setHeaderSize and setBlockSize apply their minimums here too, so a stored value below 32
		// or 512 is raised.
		setHeaderSize(getShortFromBytes(headerBytes, 2));
		setNumberOfBlocks(getLongFromBytes(headerBytes, 4));
		setNumberOfHoles(getLongFromBytes(headerBytes, 12));
		int bSize = getIntFromBytes(headerBytes, 20);
		setBlockSize(bSize);
		setHoleRoot(getLongFromBytes(headerBytes, 24));
		return 0;
	}

	public short getHeaderSize() {
		return headerSize;
	}

	private void setHeaderSize(short h) {
		if (h < minHeaderSize)
			h = minHeaderSize;
		headerSize = h;
	}

	public int getBlockSize() {
		return blockSize;
	}

	private void setBlockSize(int bSize) {
		int min = 512;
		if (bSize < min)
			bSize = min;
		blockSize = bSize;
	}

	public long getNumberOfBlocks() {
		return numBlocks;
	}

	private void setNumberOfBlocks(long blocks) {
		numBlocks = blocks;
	}

	public long getNumberOfHoles() {
		return numHoles;
	}

	private void setNumberOfHoles(long holes) {
		numHoles = holes;
	}

	public long getHoleRoot() {
		return holeRoot;
	}

	private void setHoleRoot(long root) {
		holeRoot = root;
	}

	/**
	 * Update the first block position in the hole link list
	 */
	private int updateHoleInfo(long hole, long blocks, long holes) {
		setHoleRoot(hole);
		setNumberOfBlocks(blocks);
		setNumberOfHoles(holes);
		return 0;
	}

	public byte[] getExtendedHeader() {
		return extendedHeader;
	}

	/**
	 * With no current extended header, the caller's array is adopted as is. Otherwise at most
	 * headerSize - 32 bytes are taken.
	 */
	public void setExtendedHeader(byte[] extHeader) {
		if (extendedHeader == null) {
			extendedHeader = extHeader;
			return;
		}
		int length = extHeader.length;
		if (length > headerSize - minHeaderSize)
			length = headerSize - minHeaderSize;
		if (extendedHeader.length != length || extHeader.length != length) {
			System.arraycopy(extHeader, 0, extendedHeader, 0, length);
		} else
			extendedHeader = extHeader;
	}

	public int updateHeaderInformation() {

		if (!isWritable())
			return 0;

		int returnCode;
		iostatus(returnCode = writeHeaderInformation());
		return returnCode;
	}

	/**
	 * Return the current block number based on the file pointer
	 */
	public long getCurrentBlockNumber() {

		if (blockSize == 0)
			return -1;
		long index = file.getFilePointer();
		// Converts the byte offset to a block index. For version 0, data starts right after the
		// header. For version 1 and up, it starts after one full block. With blockSize 512 and
		// version 1, offset 1536 gives block 2. An offset not on a block boundary returns -1.
		long currentBlockNum = index - headerSize;
		if (majorVersion > 0)
			currentBlockNum = index - blockSize;
		if ((currentBlockNum % blockSize) != 0)
			return -1;
		return currentBlockNum / blockSize;
	}

	boolean deleteFile() {
		String name = filename;
		if (name == null)
			return false;
		File f = new File(name);
		boolean flag = false;
		try {
			if (f.exists()) {
				flag = f.delete();
			} else {
				// A file that does not exist counts as successfully deleted.
				flag = true;
			}

		} catch (Throwable t) {
		}

		return flag;
	}

	/**
	 * Set the filename for use when open is called
	 */
	public void setFilename(String name) {
		this.filename = name;
		if (file == null)
			file = new smartFile();
		file.setFilename(name);
	}

	public boolean isNewFile() {
		return !fileAlreadyExists;
	}

	/**
	 * Open a file
	 * 
	 * @param openCode Access mode of open
	 */
	public int open(int openCode) {
		byte[] tempByte = new byte[1];
		// openCode bits: 1 input, 2 output, 4 extend. Extend also makes the file writable.
		iostatus(0);
		// bit 0x1 = input
		if ((openCode & 1) != 0)
			readable = true;
		else
			readable = false;
		// bit 0x2 = output
		if ((openCode & 2) != 0)
			writable = true;
		else
			writable = false;
		// bit 0x4 = extend
		if ((openCode & 4) != 0) {
			writable = true;
			extend = true;
		} else
			extend = false;
		int openReturnCode;
		iostatus(openReturnCode = file.open(openCode));
		// Only return codes of -10 or lower abort here. Milder negative codes from smartFile.open
		// fall through and are still returned at the end.
		if (openReturnCode <= -10)
			return openReturnCode;
		if (dataLockRecord != null)
			dataLockRecord.open(filename, openCode & RecordServer.OPEN_RECORD_MODES);
		if (idxLockRecord != null)
			idxLockRecord.open(filename + ".idx", (openCode & RecordServer.OPEN_RECORD_MODES) | RecordServer.OPEN_MULTIPLE);
		fileAlreadyExists = !file.isNewFile();
		// An existing file has its version checked before the header is loaded. A file whose major
		// version, or whose minor version within the same major, is newer than this object's is
		// refused with -92. Every failure path closes the file and both lock records, and leaves
		// isOpen false.
		if (fileAlreadyExists) {
			int returnCode;
			iostatus(returnCode = file.seek(0));
			if (returnCode < 0) {
				try {
					file.close();
				} catch (Throwable t) {
				}
				if (dataLockRecord != null)
					dataLockRecord.close();
				if (idxLockRecord != null)
					idxLockRecord.close();
				return returnCode;
			}
			iostatus(returnCode = file.read(tempByte, 0, 1, true));
			if (returnCode < 0) {
				try {
					file.close();
				} catch (Throwable t) {
				}
				if (dataLockRecord != null)
					dataLockRecord.close();
				if (idxLockRecord != null)
					idxLockRecord.close();
				return returnCode;
			}
			byte fileMajorVersion = tempByte[0];
			if (fileMajorVersion > majorVersion) {
				try {
					file.close();
				} catch (Throwable t) {
				}
				if (dataLockRecord != null)
					dataLockRecord.close();
				if (idxLockRecord != null)
					idxLockRecord.close();
				warning("open", "incorrect version in file header " + fileMajorVersion + " expected version less than "
						+ majorVersion);
				returnCode = -92;
				iostatus(returnCode);
				return returnCode;
			}
			iostatus(returnCode = file.read(tempByte, 0, 1, true));
			if (returnCode < 0) {
				try {
					file.close();
				} catch (Throwable t) {
				}
				if (dataLockRecord != null)
					dataLockRecord.close();
				if (idxLockRecord != null)
					idxLockRecord.close();
				return returnCode;
			}
			if (fileMajorVersion == majorVersion && tempByte[0] > minorVersion) {
				try {
					file.close();
				} catch (Throwable t) {
				}
				if (dataLockRecord != null)
					dataLockRecord.close();
				if (idxLockRecord != null)
					idxLockRecord.close();
				warning("open", "incorrect minor version in file header " + tempByte[0]
						+ " expected minor version less than " + minorVersion);
				returnCode = -92;
				iostatus(returnCode);
				return returnCode;
			}
			iostatus(returnCode = readHeaderInformation());
			if (returnCode < 0) {
				try {
					file.close();
				} catch (Throwable t) {
				}
				if (dataLockRecord != null)
					dataLockRecord.close();
				if (idxLockRecord != null)
					idxLockRecord.close();
				return returnCode;
			}
		} else if (isWritable()) {
			int returnCode;
			iostatus(returnCode = writeHeaderInformation());
			if (returnCode < 0) {
				try {
					file.close();
				} catch (Throwable t) {
				}
				if (dataLockRecord != null)
					dataLockRecord.close();
				if (idxLockRecord != null)
					idxLockRecord.close();
				return returnCode;
			}
		} else {
			// A new file that is not writable is closed again. The open code is returned, but
			// isOpen stays false.
			try {
				file.close();
			} catch (Throwable t) {
			}
			if (dataLockRecord != null)
				dataLockRecord.close();
			if (idxLockRecord != null)
				idxLockRecord.close();
			return openReturnCode;
		}
		isOpen = true;
		return openReturnCode;
	}

	/**
	 * Close a file
	 */
	public int close(int closeCode) {
		// Close it
		iostatus(0);
		isOpen = false;
		int returnCode;
		iostatus(returnCode = file.close(closeCode));
		// Cleared so that isNewFile reports true until the next open.
		fileAlreadyExists = false;
		if (dataLockRecord != null)
			dataLockRecord.close();
		if (idxLockRecord != null)
			idxLockRecord.close();
		return returnCode;
	}

	public int close() {
		return close(0);
	}

	/**
	 * Position the file at the start of a block
	 */
	public int seek(long blockNumber) {
		// Byte offset of a block. Version 0: headerSize + n*blockSize, so with header 32 and block
		// 512, block 3 is at 1568. Version 1+: (n+1)*blockSize, so block 3 is at 2048. n may equal
		// numBlocks + numHoles, the append position, but not exceed it.
		long index = headerSize + (blockNumber * blockSize);
		if (majorVersion > 0)
			index = blockSize + (blockNumber * blockSize);
		iostatus(0);
		if ((index < 0) || (blockNumber > (numBlocks + numHoles))) {
			int returnCode = -90;
			iostatus(returnCode);
			warning("seek", "could not position the file");
			return returnCode;
		}
		int returnCode;
		iostatus(returnCode = file.seek(index));
		if (returnCode < 0)
			return returnCode;
		return 0;
	}

	public int read(block currentBlock) {
		// Read the block
		iostatus(0);
		long loc = currentBlock.getLocation();
		// A location equal to the total slot count is one past the last block and is reported as
		// -10 (end of file).
		if (isBlockAtEndOfFile(loc)) {
			int returnCode = -10;
			iostatus(returnCode);
			return returnCode;
		}

		int returnCode;
		iostatus(returnCode = seek(loc));
		if (returnCode != 0)
			return returnCode;
		byte[] bytes = new byte[blockSize];
		iostatus(returnCode = file.read(bytes, 0, blockSize, true));
		if (returnCode < 0)
			return returnCode;
		currentBlock.setBlock(bytes);
		return returnCode;
	}

	public int write(block currentBlock) {
		iostatus(0);
		if (!isWritable()) {
			int returnCode = -48;
			iostatus(returnCode);
			warning("write", "operation not on file open for output");
			return returnCode;
		}
		byte[] bytes = currentBlock.getBlock();
		// Only whole blocks of exactly blockSize bytes may be written (-30 otherwise).
		if (bytes.length != blockSize) {
			int returnCode = -30;
			iostatus(returnCode);
			return returnCode;
		}
		long loc = currentBlock.getLocation();
		int returnCode;
		iostatus(returnCode = seek(loc));
		if (returnCode < 0)
			return returnCode;
		iostatus(returnCode = file.write(bytes));
		return returnCode;
	}

	public block allocate() {
		iostatus(0);
		if (!isWritable()) {
			int returnCode = -48;
			iostatus(returnCode);
			warning("delete", "operation not on file open for output");
			return null;
		}
		block currentBlock;
		// Reuse the first hole when one exists. The hole's next-block field becomes the new list
		// head, and the block is cleared before being handed out. A reused hole is not rewritten
		// on disk here.
		if (holeRoot >= 0) {
			currentBlock = rootBlock.copy();
			currentBlock.setLocation(holeRoot);
			long tempLocation = holeRoot;
			int returnCode = read(currentBlock);
			if (returnCode < 0)
				return null;
			long nextBlock = currentBlock.getNextBlock();
			currentBlock.clear();
			currentBlock.setLocation(tempLocation);
			returnCode = updateHoleInfo(nextBlock, numBlocks + 1, numHoles - 1);
			if (returnCode < 0)
				return null;
		} else {
			currentBlock = rootBlock.copy();
			currentBlock.clear();
			// With no holes, the block goes at the append position and a cleared block is written
			// there, which grows the file by one block.
			currentBlock.setLocation(numBlocks + numHoles);
			int returnCode;
			iostatus(returnCode = write(currentBlock));
			if (returnCode < 0)
				return null;
			setNumberOfBlocks(numBlocks + 1);
		}
		return currentBlock;
	}

	public int delete(block currentBlock) {
		iostatus(0);
		if (!isWritable()) {
			int returnCode = -48;
			iostatus(returnCode);
			warning("delete", "operation not on file open for output");
			return returnCode;
		}
		// Deletion pushes the block onto the front of the hole list: it is cleared, its next
		// pointer is set to the old holeRoot, it is written back, and its location becomes the new
		// holeRoot. Live count drops by one, hole count rises by one.
		if (numBlocks <= 0) {
			int returnCode = -90;
			iostatus(returnCode);
			warning("delete", "could not position the file");
			return returnCode;
		}

		long loc = currentBlock.getLocation();
		if (isBlockAtEndOfFile(loc)) {
			int returnCode = -90;
			iostatus(returnCode);
			warning("delete", "could not position the file");
			return returnCode;
		}

		currentBlock.clear();
		currentBlock.setNextBlock(holeRoot);
		currentBlock.setLocation(loc);
		int returnCode = write(currentBlock);
		if (returnCode < 0)
			return returnCode;
		returnCode = updateHoleInfo(loc, numBlocks - 1, numHoles + 1);
		if (returnCode < 0)
			return returnCode;

		return 0;
	}

	public boolean fileIsOpen() {
		return isOpen;
	}

	public boolean isInput() {
		return readable && !writable;
	}

	public boolean isOutput() {
		return writable && !readable;
	}

	public boolean isIO() {
		return readable && writable;
	}

	public boolean isExtend() {
		return extend;
	}

	public boolean isReadable() {
		return readable;
	}

	public boolean isWritable() {
		return writable;
	}

	public void flushCache() {
		cache.flush();
		if (file != null)
			file.flush();
	}

	public void reset() {
		readHeaderInformation();
	}

	public boolean isBlockAtEndOfFile(long blockNum) {
		// numHoles + numBlocks is the total number of block slots on disk, so this is the first
		// block number past the data.
		return (blockNum == numHoles + numBlocks);
	}

	public void iostatus(int val) {
		status = val;
	}

	public int priorError() {
		return status;
	}

	// conversions between primitive values and little-endian byte arrays
	protected static final byte[] getBytesFromShort(short value) {
		byte[] bytes = new byte[2];
		setBytesFromShort(bytes, 0, value);
		return bytes;
	}

	protected static final void setBytesFromShort(byte[] bytes, int offset, short value) {
		// Bytes are in the file least significant first, little endian
		bytes[offset + 1] = (byte) ((value >> 8) & 0xff);
		bytes[offset + 0] = (byte) (value & 0xff);
	}

	protected static final short getShortFromBytes(byte[] bytes, int offset) {
		short b1 = bytes[offset + 1];
		short b0 = bytes[offset];
		return (short) (((b1 & 0xff) << 8) | (b0 & 0xff));
	}

	protected static final byte[] getBytesFromInt(int value) {
		byte[] bytes = new byte[4];
		setBytesFromInt(bytes, 0, value);
		return bytes;
	}

	protected static final void setBytesFromInt(byte[] bytes, int offset, int value) {
		// Bytes are in the file least significant first, little endian
		bytes[offset + 3] = (byte) ((value >> 24) & 0xff);
		bytes[offset + 2] = (byte) ((value >> 16) & 0xff);
		bytes[offset + 1] = (byte) ((value >> 8) & 0xff);
		bytes[offset] = (byte) (value & 0xff);
	}

	protected static final int getIntFromBytes(byte[] bytes, int offset) {
		int b3 = bytes[offset + 3];
		int b2 = bytes[offset + 2];
		int b1 = bytes[offset + 1];
		int b0 = bytes[offset];
		return ((b3 & 0xff) << 24) | ((b2 & 0xff) << 16) | ((b1 & 0xff) << 8) | (b0 & 0xff);
	}

	protected static final byte[] getBytesFromLong(long value) {
		byte[] bytes = new byte[8];
		setBytesFromLong(bytes, 0, value);
		return bytes;
	}

	protected static final void setBytesFromLong(byte[] bytes, int offset, long value) {
		// Bytes are in the file least significant first, little endian
		bytes[offset + 7] = (byte) ((value >> 56) & 0xffL);
		bytes[offset + 6] = (byte) ((value >> 48) & 0xffL);
		bytes[offset + 5] = (byte) ((value >> 40) & 0xffL);
		bytes[offset + 4] = (byte) ((value >> 32) & 0xffL);
		bytes[offset + 3] = (byte) ((value >> 24) & 0xffL);
		bytes[offset + 2] = (byte) ((value >> 16) & 0xffL);
		bytes[offset + 1] = (byte) ((value >> 8) & 0xffL);
		bytes[offset] = (byte) (value & 0xffL);
	}

	protected static final long getLongFromBytes(byte[] bytes, int offset) {
		// Masking each byte with 0xffL stops sign extension, so a byte 0x80 contributes 128 rather
		// than -128.
		long b7 = bytes[offset + 7] & 0xffL;
		long b6 = bytes[offset + 6] & 0xffL;
		long b5 = bytes[offset + 5] & 0xffL;
		long b4 = bytes[offset + 4] & 0xffL;
		long b3 = bytes[offset + 3] & 0xffL;
		long b2 = bytes[offset + 2] & 0xffL;
		long b1 = bytes[offset + 1] & 0xffL;
		long b0 = bytes[offset] & 0xffL;
		return (b7 << 56) | (b6 << 48) | (b5 << 40) | (b4 << 32) | (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
	}

	protected final block allocateBlock() {
		// Location -1 with useLocation false means "create a new block in the file" rather than
		// look one up.
		return cache.allocate(-1L, false);
	}

	protected final block allocateBlock(long location) {
		return cache.allocate(location, true);
	}

	protected final boolean deallocateBlock(block t) {
		return deallocateBlock(t, false);
	}

	protected final boolean deallocateBlock(block t, boolean b) {

		if (t == null)
			return false;
		return cache.deallocate(t, b);
	}

	protected final boolean deallocateAndDeleteBlock(block t) {

		if (t == null)
			return false;
		// Passes dirty = true and delete = true. The block is written, then removed from the file
		// once its last reference is released.
		return cache.deallocate(t, true, true);
	}

	/**
	 * User this class to cache file blocks in memory.
	 */
	class BlockFileCache {
		// variables
		private int size;
		private final Vector<block> freeBlocks = new Vector<block>();
		Hashtable<LongKey, block> cache;

		/**
		 * Construct and initialize the cache.
		 * 
		 * @param size Size of the cache
		 */
		public BlockFileCache(int size) {
			cache = new Hashtable<LongKey, block>(size);

			this.size = size;
		}

		/**
		 * Get the size of the cache.
		 */
		public final int getCacheSize() {
			return size;
		}

		/**
		 * Writes all of the dirty blocks to the file
		 */
		public final void flush() {
			Enumeration<block> elements = cache.elements();
			Vector<block> unwritten = new Vector<block>();

			while (elements.hasMoreElements()) {
				block curBlock = elements.nextElement();

				if (curBlock != null) {
					if (curBlock.isDirty() && write(curBlock) < 0) {
						unwritten.addElement(curBlock);
						continue;
					}
					curBlock.clear();
					// Recycled blocks are kept in a pool capped at 200; extras are left for the
					// garbage collector.
					if (freeBlocks.size() < 200) {
						freeBlocks.addElement(curBlock);
					}
				}
			}
			cache.clear();
			for (block kept : unwritten)
				cache.put(new LongKey(kept.getLocation()), kept);
		}

		/**
		 * Writes out and removes from memory every cached block that has no
		 * references
		 * 
		 * @return Whether or not a block was removed
		 */
		private final boolean flushLowestPriorityNonReferencedBlocks() {
			boolean oneHasBeenRemoved = false;

			Enumeration<block> elements = cache.elements();

			while (elements.hasMoreElements()) {
				block curBlock = elements.nextElement();

				// Every unreferenced block is evicted in one pass, not just one. Dirty ones are
				// written first so no change is lost.
				if (curBlock.getReferenceCount() == 0) {
					long location = curBlock.getLocation();
					LongKey locationKey = new LongKey(location);

					if (curBlock.isDirty()) {
						if (write(curBlock) < 0)
							continue;
					}
					curBlock.clear();
					if (freeBlocks.size() < 200) {
						freeBlocks.addElement(curBlock);
					}
					cache.remove(locationKey);

					oneHasBeenRemoved = true;
				}
			}

			return oneHasBeenRemoved;
		}

		/**
		 * Make copies of blocks to work on
		 * 
		 * @param location Location of the block in the file to allocate
		 * @return The allocated block
		 */
		public final block allocate(long location, boolean useLocation) {
			boolean inCache = false;
			block newBlock;
			LongKey locationKey = null;

			if (!useLocation) {
				int last = freeBlocks.size() - 1;
				if (last >= 0) {
					freeBlocks.removeElementAt(last);
				}
				newBlock = blockFile.this.allocate();
				if (newBlock == null)
					return null;
				location = newBlock.getLocation();
				locationKey = new LongKey(location);
				// Allocate a new block
			} else // Search for the block in the cache.
			{
				locationKey = new LongKey(location);
				// The cache maps file location to the block instance, so repeated allocations of
				// one location share the same object and its reference count.
				newBlock = cache.get(locationKey);

				if (newBlock == null) {
					int last = freeBlocks.size() - 1;
					if (last >= 0) {
						block tempBlock = freeBlocks.elementAt(last);
						freeBlocks.removeElementAt(last);
						newBlock = tempBlock;
						newBlock.setLocation(location);
						if (blockFile.this.read(newBlock) < 0)
							return null;
					} else {
						// Couldn't find the block in the cache, so it must be read in off the disk
						newBlock = blockFile.this.rootBlock.copy();
						newBlock.setLocation(location);
						if (blockFile.this.read(newBlock) < 0)
							return null;
					}
				} else {
					inCache = true;
				}
			}

			if (!inCache) {
				int cacheSize = getCacheSize();
				// Stick the block in the cache.
				if (cacheSize > 0) {
					// When the cache is full and every block is still referenced, nothing can be
					// evicted. The block is returned uncached, and deallocate then treats it as
					// uncached.
					if (cacheSize == cache.size()) {
						// The cache is currently full - we need to decide who to get rid of
						// Look at each of the currently cached blocks and get rid of one that has no
						// references.
						if (flushLowestPriorityNonReferencedBlocks()) {
							cache.put(locationKey, newBlock);
						}
					} else {
						cache.put(locationKey, newBlock);
					}
				}
			}

			// Up the priority because it was accessed.
			newBlock.increasePriority();
			// Up the reference count because it is being referenced.
			newBlock.increaseReferenceCount();

			return newBlock;
		}

		/**
		 * Write the block to the file if it is dirty and remove it from memory if its
		 * reference count hits 0.
		 * 
		 * @param curBlock The block to look for and deallocate
		 */
		public final boolean deallocate(block curBlock) {
			return deallocate(curBlock, false, false);
		}

		/**
		 * Write the block to the file if it is dirty and remove it from memory if its
		 * reference count hits 0.
		 * 
		 * @param curBlock The block to look for and deallocate
		 * @param dirtyble A flag to determine whether or not the block should be written
		 *                 to the file
		 */
		public final boolean deallocate(block curBlock, boolean dirtyble) {
			return deallocate(curBlock, dirtyble, false);
		}

		/**
		 * Write the block to the file if it is dirty and remove it from memory if its
		 * reference count hits 0.
		 * 
		 * @param curBlock            The block to look for and deallocate
		 * @param dirtyble            A flag to determine whether or not the block
		 *                            should be written to the file
		 * @param deleteIfNoReferences Whether or not to delete the block out of the
		 *                            file
		 */
		public final boolean deallocate(block curBlock, boolean dirtyble, boolean deleteIfNoReferences) {
			int cacheSize = getCacheSize();
			long location = curBlock.getLocation();
			LongKey locationKey = new LongKey(location);

			if (dirtyble) {
				// With readOnlyCache, a dirty block is written through at once instead of being
				// marked dirty for a later flush.
				if (readOnlyCache) {
					if (blockFile.this.write(curBlock) < 0)
						return false;
					dirtyble = false;
				}
			}
			// Search for the block in the cache to see if it is actually a cached block
			if (locationKey != null && cacheSize > 0 && cache.get(locationKey) == curBlock) {
				// We found the block in cache
				// Decrease its reference count
				int referenceCount = curBlock.getReferenceCount() - 1;
				// Set the referenceCount
				if (referenceCount == 0 && deleteIfNoReferences) {
					if (blockFile.this.delete(curBlock) < 0)
						return false;
					curBlock.clear();
					if (freeBlocks.size() < 200) {
						freeBlocks.addElement(curBlock);
					}
					cache.remove(locationKey);
				} else {
					curBlock.setReferenceCount(referenceCount);

					// A dirty cached block is only flagged here. It reaches the file on flush or
					// eviction.
					if (dirtyble) {
						curBlock.setDirty(true);
					}
				}
			} else {
				// Cache file not in cache so just write it
				if (dirtyble) {
					if (blockFile.this.write(curBlock) < 0)
						return false;
				}
				if (deleteIfNoReferences && blockFile.this.delete(curBlock) < 0)
					return false;
				curBlock.clear();
				if (freeBlocks.size() < 200) {
					freeBlocks.addElement(curBlock);
				}
			}
			return true;
		}

		/**
		 * Returns a string representation of the cache
		 * 
		 * @return A string representation of the cache
		 */
		public final String toString() {
			return "A bunch of cache values";
		}
	}

	class LongKey {
		private int key = 0;

		public LongKey(long val) {
			// The location is narrowed to an int, and equality compares only that int, so two
			// locations with the same low 32 bits map to the same cache entry.
			key = (int) val;
		}

		public final int hashCode() {
			return key;
		}

		public final boolean equals(Object obj) {
			if (obj == null)
				return false;
			try {
				return ((this.hashCode() == ((LongKey) obj).hashCode()));
			} catch (Throwable t) {
				return super.equals(obj);
			}
		}
	}
}
