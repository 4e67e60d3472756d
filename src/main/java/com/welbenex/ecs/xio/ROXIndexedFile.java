/*
 * Provides read-only keyed and sequential access to a data file of records, using a RocksDB store
 * that maps each record key to the record's length and byte position in that file. Records are
 * either variable-length, each led by a 4-byte RDW whose first two bytes give the total length, or
 * fixed-length with no RDW. open resolves the path, opens or builds the index beside the data
 * file, opens the data file and primes nextRdw so readNext can begin at the first record. read and
 * start position the file through the index, and readNext walks records in file order using the
 * nextRdw left by the previous call. open, read, start, readNext and close report outcomes through
 * setIOStatus into priorErrorCode and the optional fileStatus variable.
 */
package com.welbenex.ecs.xio;

import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.idxFile;
import com.welbenex.ecs.util.HexUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Properties;

import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;

/**
 * Implementation of idxFile which is read only, using a RocksDB key index over the data file.
 *
 */
public class ROXIndexedFile extends idxFile {

	// Last IO status code; stored positive, reported negated by getPriorError()
	private int priorErrorCode = 0;

	public Variable filenameVariable = null;
	public boolean optional = false;
	public Variable fileStatus = null;
	public int blockFrom = 0;
	public int blockTo = 0;
	public boolean isRecords = false;
	public int recordFrom = 0;
	public int recordTo = 0;
	public Variable dependingOn = null;
	public int numberOfKeys = 0;
	/**
	 * Only slot 0 is read here: read(intoVar, readMode, timeout) uses it as the key.
	 */
	public Variable[] keyArray = new Variable[256];

	public enum ACCESSMODE {
		UNKNOWN, SEQUENTIAL, RANDOM, DYNAMIC
	};

	public ACCESSMODE accessMode = ACCESSMODE.UNKNOWN;

	/**
	 * Holds the bits above the low byte of the mode given to read or start, e.g. 0x0102 stores 1
	 * and leaves function 2 in the low byte.
	 */
	private int readMode;

	// RDW stored in index is 2 bytes long, but pointer (filepos) is LONG
	private int keyOffset, keyLength, recLength;
	/**
	 * Set by createIndexObjects when a "_rocksDBStoreFixed" index exists beside the data file; it
	 * selects how index values, file positions and nextRdw are read.
	 */
	private boolean fixedFormat;

	private RocksDB rocksDBStore;
	private String indexStoreFileName;
	/**
	 * In variable format, the data length of the next record (its RDW minus 4); in fixed format,
	 * the record length. Set by open, read and start, and consumed by readNext.
	 */
	private short nextRdw;
	private int fileHandle;
	private int sessionId;
	private RandomAccessFile raf;
	/**
	 * Sized in declare to recordTo + 4 so a variable-format read can take a record's data and the
	 * following record's 4-byte RDW in one call.
	 */
	private byte[] recBuf;
	private byte[] readNextBuf;
	/**
	 * Reset to -1 by read and start.
	 */
	private int readNextBufPos;
	private int readCnt = 0;

	/**
	 * Starts with handle and read mode 0 and loads the RocksDB native library before any store is
	 * opened.
	 */
	public ROXIndexedFile() {
		super();
		setFileHandle(0);
		setReadMode(0);
		RocksDB.loadLibrary();
	}

	// ---------------- START DECLARE ----------------------
	/*
	 * There are several forms of DECLARE, all of which this implementation matches back
	 * down to one method.
	 */
	@Override
	public synchronized idxFile declare(boolean optional, Variable filenameVariable, int reserve,
			Variable fileStatus, int accessMode, Variable recordKey, int blockFrom, int blockTo, boolean isRecords,
			int recordFrom, int recordTo, Variable dependingOn, int newModes) {
		// The newModes argument is dropped; all four declare overloads end in the String-based one
		// below.
		return declare(optional, filenameVariable, reserve, fileStatus, accessMode, recordKey, blockFrom, blockTo, isRecords, recordFrom, recordTo, dependingOn);
	}
	
	@Override
	public synchronized idxFile declare(boolean optional, Variable filenameVariable, int reserve,
			Variable fileStatus, int accessMode, Variable recordKey, int blockFrom, int blockTo, boolean isRecords,
			int recordFrom, int recordTo, Variable dependingOn) {
		this.filenameVariable = filenameVariable;
		// The variable's text becomes the assign name, which the String overload applies only if
		// none was set earlier.
		String assignTo = filenameVariable.toString();
		return declare(optional, assignTo, reserve, fileStatus, accessMode, recordKey, blockFrom, blockTo, isRecords, recordFrom, recordTo, dependingOn);
	}

	@Override
	public synchronized idxFile declare(boolean optional, String assignTo, int reserve, Variable fileStatus,
			int accessMode, Variable recordKey, int blockFrom, int blockTo, boolean isRecords, int recordFrom,
			int recordTo, Variable dependingOn, int newModes) {
		return declare(optional, assignTo, reserve, fileStatus, accessMode, recordKey, blockFrom, blockTo, isRecords, recordFrom, recordTo, dependingOn);
	}

	@Override
	public synchronized idxFile declare(boolean optional, String assignTo, int reserve, Variable fileStatus,
			int accessMode, Variable recordKey, int blockFrom, int blockTo, boolean isRecords, int recordFrom,
			int recordTo, Variable dependingOn) {
		final String func = ".declare()";

		this.optional = optional;
		if (assignTo != null) {
			// The first assign name wins; later declares keep it.
			if (this.assignTo == null) {
				this.assignTo = aliasFilename(assignTo, true);
			}
		}
		this.fileStatus = fileStatus;
		// Access codes 1, 2 and 4 map to SEQUENTIAL, RANDOM and DYNAMIC; any other value,
		// including 3, gives UNKNOWN.
		if (accessMode == 1) {
			this.accessMode = ACCESSMODE.SEQUENTIAL;
		} else if (accessMode == 2) {
			this.accessMode = ACCESSMODE.RANDOM;
		} else if (accessMode == 4) {
			this.accessMode = ACCESSMODE.DYNAMIC;
		} else {
			this.accessMode = ACCESSMODE.UNKNOWN;
		}
		this.blockFrom = blockFrom;
		this.blockTo = blockTo;
		this.isRecords = isRecords;
		this.recordFrom = recordFrom;
		this.recordTo = recordTo;
		this.dependingOn = dependingOn;
		// When the index is built, each key is taken from the start of the record, recordKey's
		// length in bytes.
		this.setKeyOffset(0);
		this.setKeyLength(recordKey.getLength());
		// The 4 byte prefix is RDW
		this.recBuf = new byte[recordTo + 4];
		return this;
	}

	@Override
	public synchronized idxFile endDeclare() {
		return this; // no-op
	}

	// ---------------------- END DECLARE --------------------
	@Override
	public synchronized boolean open(int openMode) throws RuntimeException {
		final String func = ".open()";
		String fileName=assignTo;
		// Up to three leading "ROX:" prefixes are removed, e.g. "ROX:ROX:data.ksds" becomes
		// "data.ksds".
		String dsn = fileName.replaceFirst("^ROX:", "").replaceFirst("^ROX:", "").replaceFirst("^ROX:", "");
		// A bare name with no path separator is resolved against user.dir, e.g. "data.ksds" with
		// user.dir /work gives /work/data.ksds.
		if (!dsn.contains("/") && !dsn.contains("\\")) {
			String workDir = System.getProperty("user.dir", "");
			dsn = workDir + File.separatorChar + dsn;
		}
		int keyOffset = this.getKeyOffset();
		int keyLength = this.getKeyLength();

		try {
			// Builds or opens the index and sets fixedFormat; it must run first because the
			// priming below depends on the format.
			createIndexObjects(dsn, keyOffset, keyLength);
		} catch (FileNotFoundException e1) {
			this.setIOStatus(-35);
			e1.printStackTrace();
			return false;
		}
		try {
			raf = new RandomAccessFile(dsn, "r"); // read only
			// position at the first record so that readNext works without a prior start
			if (this.isFixedFormat()) {
				if (rocksDBStore != null) {
					// Fixed records share one length, so the length stored with the lowest key
					// serves for the first record; the file pointer stays at 0.
					try (RocksIterator itr = rocksDBStore.newIterator()) {
						itr.seekToFirst();
						if (itr.isValid()) {
							this.setNextRdw(getShort(itr.value(), 0));
						}
					}
				}
			} else if (raf.length() >= 4) {
				// Variable format: the first RDW is consumed so the pointer sits at the first
				// record's data, e.g. an RDW of 104 gives nextRdw 100 with the pointer at 4.
				byte[] rdwBytes = new byte[4];
				raf.readFully(rdwBytes);
				this.setNextRdw((short) (getShort(rdwBytes, 0) - 4));
			}
		} catch (IOException e) {
			this.setIOStatus(-35);
			e.printStackTrace();
			return false;
		}
		this.setIOStatus(0);
		return true;
	}

	@Override
	public synchronized boolean read(String assignToFilename, Variable xpltblCurrentOBJECT, Variable pltblOFFSETTABLE,
			Variable intoVar, Variable keyIs, int readMode, Numeric timeout) {
		return read(intoVar, keyIs, readMode, timeout);
	}

	@Override
	public boolean read(Variable intoVar, Variable keyIs, int mode, Numeric timeout) {
		final String func = ".read()";
		// Bits above the low byte become readMode; the switch has only a default branch, so every
		// mode is a keyed read.
		this.setReadMode(mode >> 8);
		mode = mode & 0x00ff;
		switch (mode) {
		// random access
		default:
			byte[] fileposBytes = null;
			try {
				// Index value layout: bytes 0-1 hold the RDW (fixed: record length), bytes 2-9 the
				// big-endian position of the RDW (fixed: of the record).
				fileposBytes = rocksDBStore.get(keyIs.getBytes());
			} catch (RocksDBException e1) {
				e1.printStackTrace();
			}
			// A missing key sets status 23 and returns true; true from read means no record was
			// delivered.
			if (fileposBytes == null) {
				this.setIOStatus(-23); // Invalid key; logical error
				return true;
			}

			// unpack filePos from the index value
			long filepos = this.isFixedFormat() ? bytesToLong(fileposBytes, 2)
					// variable format: skip the 4 byte RDW
					: bytesToLong(fileposBytes, 2) + 4;
			// unpack rdw from the index value
			short rdw = this.isFixedFormat() ? getShort(fileposBytes, 0)
					: getShort(fileposBytes, 0);
			this.readNextBufPos = -1;
			int readCnt = 0;
			try {
				raf.seek(filepos);
			} catch (IOException e) {
				e.printStackTrace();
				this.setIOStatus(-90); // invalid seek
				return true;
			}
			try {
				// Variable example: an index value with RDW 104 and position 0 seeks to 4 and
				// reads 104 bytes, the 100 data bytes plus the next RDW; if that RDW is 84,
				// nextRdw becomes 80 and intoVar gets 100 bytes.
				readCnt = raf.read(recBuf, 0, rdw);
			} catch (IOException e) {
				e.printStackTrace();
				this.setIOStatus(-98); // invalid read
				return true;
			}
			// A read returning no bytes, such as a position at end of file, is reported as invalid
			// key 23.
			if (readCnt <= 0) {
				this.setIOStatus(-23); // Invalid Key -- logical error
				return true;
			}
			// transfer data from recBuf to intoVar
			if (this.isFixedFormat()) {
				// Fixed format: the next record has the same length, so readNext continues right
				// after this one.
				this.setNextRdw(rdw);
				// NOTE: fromByteArray method does its own check on target length
				intoVar.fromByteArray(recBuf, 0, rdw);
			} else {
				// Variable RDW format -- ASSUME 32 bit RDW
				this.setNextRdw((short) (getShort(recBuf, (rdw - 4)) - 4));
				// NOTE: fromByteArray method does its own check on target length
				intoVar.fromByteArray(recBuf, 0, rdw - 4);
			}
			// Success returns false with status 00, leaving the file pointer just past what was
			// read, which is where readNext resumes.
			this.setIOStatus(0);
			return false;
		}
	}

	@Override
	public synchronized boolean read(String assignToFilename, Variable xpltblCurrentOBJECT, Variable pltblOFFSETTABLE,
			Variable intoVar, Variable keyIs) {
		return read(intoVar, keyIs);
	}

	@Override
	public synchronized boolean read(Variable intoVar, Variable keyIs) {
		return read(intoVar, keyIs, 0, null);
	}

	@Override
	public synchronized boolean read(String assignToFilename, Variable xpltblCurrentOBJECT, Variable pltblOFFSETTABLE,
			Variable intoVar, int readMode, Numeric timeout) {
		return read(intoVar, readMode, timeout);
	}

	@Override
	public synchronized boolean read(Variable intoVar, int readMode, Numeric timeout) {
		// Uses the key held in keyArray[0], so that slot must be filled before a read with no key
		// argument.
		Variable key = this.keyArray[0];
		return read(intoVar, key, readMode, timeout);
	}

	@Override
	public synchronized boolean read(Variable intoVar) {
		return read(intoVar, 0, null);
	}

	@Override
	public synchronized boolean readNext(String assignToFilename, Variable xpltblCurrentOBJECT,
			Variable pltblOFFSETTABLE, Variable intoVar, int readMode, Numeric timeout) {
		return readNext(intoVar, readMode, timeout);
	}

	@Override
	public synchronized boolean readNext(Variable intoVar, int readMode, Numeric timeout) {
		final String func = ".readNext()";
		int readCnt = 0;
		try {
			// nothing is read at EOF
			if (raf.getFilePointer() < raf.length()) {
				// Fixed: reads nextRdw bytes from the current position and leaves nextRdw
				// unchanged for the next call.
				if (this.isFixedFormat()) {
					// Fixed RDW format
					short rdw = this.getNextRdw();
					readCnt = raf.read(recBuf, 0, rdw);
					// NOTE: fromByteArray method does its own check on target length
					intoVar.fromByteArray(recBuf, 0, rdw);
				} else {
					// Variable RDW format, which includes 4 byte RDW -- therefore ADD 4 to
					// getNextRdw
					short rdw = (short) (this.getNextRdw() + 4);
					// Reads this record's data plus the next RDW, e.g. nextRdw 80 reads 84 bytes;
					// the next RDW's first two bytes minus 4 become nextRdw and the 80 data bytes
					// go to intoVar.
					readCnt = raf.read(recBuf, 0, rdw);
					this.setNextRdw((short) (getShort(recBuf, (rdw - 4)) - 4));
					// NOTE: fromByteArray method does its own check on target length
					intoVar.fromByteArray(recBuf, 0, (rdw - 4));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			this.setIOStatus(-98); // any IO error down
			return true;
		}
		if (readCnt <= 0) {
			this.setIOStatus(-10); // EOF
			return true;
		}
		this.setIOStatus(0);
		return false;
	}

	@Override
	public synchronized boolean readNext(String assignToFilename, Variable xpltblCurrentOBJECT,
			Variable pltblOFFSETTABLE, Variable intoVar) {
		return readNext(intoVar);
	}

	@Override
	public synchronized boolean readNext(Variable intoVar) {
		return readNext(intoVar, 0, null);
	}

	@Override
	public synchronized boolean start(String assignToFilename, Variable xpltblCurrentOBJECT, int keyIsFunction,
			int keySize, byte[] keyValueBytes) {
		return start(keyIsFunction, keySize, keyValueBytes);
	}

	@Override
	public synchronized boolean start(String assignToFilename, Variable xpltblCurrentOBJECT, int keyIsFunction,
			int keySize) {
		return start(keyIsFunction, keySize);
	}

	@Override
	public synchronized boolean start(String assignToFilename, Variable xpltblCurrentOBJECT, int keyIsFunction,
			Variable keyVal) {
		return start(keyIsFunction, keyVal);
	}

	/*
	 * START looks up the key value in the index, if found it does the seek
	 */
	@Override
	public synchronized boolean start(int keyIsFunction, Variable keyVal) {
		// As in read, the bits above the low byte become readMode and the low byte selects the
		// positioning rule.
		this.setReadMode(keyIsFunction >> 8);
		keyIsFunction = keyIsFunction & 0x00ff;
		byte[] fileposBytes = null;
		// Values not listed leave fileposBytes null and end with status 23.
		switch (keyIsFunction) {
		case 0:
			// exact key lookup
			try {
				fileposBytes = rocksDBStore.get(keyVal.getBytes());
			} catch (RocksDBException e1) {
				e1.printStackTrace();
			}
			break;
		case 1:
		case 2: {
			// first key at or after keyVal
			RocksIterator itr = rocksDBStore.newIterator();
			// Keys compare in RocksDB's default bytewise order, so keyVal must have the same byte
			// form as the keys written when the index was built.
			itr.seek(keyVal.getBytes());
			if (itr.isValid()) {
				fileposBytes = itr.value();
			}
			break;
		}
		case -2:
		case -1: {
			// last key at or before keyVal
			RocksIterator itr = rocksDBStore.newIterator();
			itr.seekForPrev(keyVal.getBytes());
			if (itr.isValid()) {
				fileposBytes = itr.value();
			}
			break;
		}
		}
		
		if (fileposBytes == null) {
			this.setIOStatus(-23); // Invalid key; logical error
			return true;
		}
		// Same index-value layout as read: fixed format positions at the record, variable format
		// skips the 4-byte RDW to the data.
		long filepos = this.isFixedFormat() ? bytesToLong(fileposBytes, 2)
				// variable format: skip the 4 byte RDW
				: bytesToLong(fileposBytes, 2) + 4;
		// nextRdw gets the data length so the next readNext reads this record first, e.g. RDW 104
		// gives 100 and readNext then reads 104 bytes including the next RDW.
		if (this.isFixedFormat()) {
			this.setNextRdw(getShort(fileposBytes, 0));
		} else {
			this.setNextRdw((short) (getShort(fileposBytes, 0) - 4));
		}
		this.readNextBufPos = -1;
		try {
			raf.seek(filepos);
		} catch (IOException e) {
			e.printStackTrace();
			this.setIOStatus(-90); // invalid seek
			return true;
		}
		// No data is read here; success only means the position was found.
		this.setIOStatus(0);
		return false;
	}

	@Override
	public synchronized boolean close() {
		return close(0);
	}

	@Override
	public synchronized boolean close(int forReel) {
		// The index store is closed before the data file; an error closing the data file sets
		// status 98 and returns false, unlike read's true-on-error convention.
		rocksDBStore.close(); // RocksDB
		try {
			raf.close();
		} catch (IOException e) {
			e.printStackTrace();
			this.setIOStatus(-98); // any IO error down
			return false;
		}
		this.setIOStatus(0);
		return true;
	}

	@Override
	public synchronized int priorError() {
		return getPriorError();
	}

	@Override
	public final int getPriorError() {
		// For example setIOStatus(-23) stores 23, so this returns -23.
		if (priorErrorCode > 0)
			// errors are reported as negative values
			return -priorErrorCode;
		else
			return priorErrorCode;
	}

	@Override
	public final void setPriorError(int priorError) {
		this.priorErrorCode = priorError;
	}

	@Override
	public final int setIOStatus(int errorCode) {
		// Template for a two-character status: a leading '0' and one digit.
		final char[] smallChar = { '0', '0' };
		// Negative codes are errors stored as positive values; zero and any positive code count as
		// success and are stored as 0.
		if (errorCode < 0)
			errorCode = -errorCode;
		else
			errorCode = 0;
		// Code 9 is treated as success too, so -9 leaves status 00.
		if (errorCode == 9) {
			errorCode = 0;
		}
		// Save error code in field
		this.setPriorError(errorCode);

		// fileStatus gets zeroes on success, '0' plus the digit for codes 1 to 8 (e.g. -5 gives
		// "05"), and the number itself from 10 up (e.g. -23 gives 23).
		if (this.fileStatus != null) {
			if (errorCode == 0)
				this.fileStatus.moveZeroes();
			else if (errorCode < 10) {
				smallChar[1] = (char) (errorCode + 0x30);
				this.fileStatus.move(smallChar);
			} else
				this.fileStatus.move(errorCode);
		}

		// Returns the stored positive code, not the negative form getPriorError gives.
		return errorCode;
	}

	@Override
	public final int setIOStatus(String errorCode) {
		int iEC = 0;
		try {
			// Integer.decode accepts decimal, 0x or # hex, and leading-0 octal; an unparseable
			// string leaves 0, which reports success.
			iEC = Integer.decode(errorCode);
		} catch (Exception e) {
			;
		}
		// Negated so a status string such as "35" is stored as error 35.
		return setIOStatus(-iEC);
	}

	/**
	 * Indicate OK relative to OPEN, CLOSE, etc.
	 * 
	 * @return true unless the most recent file related event was an error.
	 */
	@Override
	public synchronized boolean isOK() {
		// Codes -9 to 9 count as OK, so 10 (end of file), 23, 35, 90 and 98 fail.
		int ec = getPriorError();
		return (ec > -10 && ec < 10) ? true : false;
	}

	public int getFileHandle() {
		return fileHandle;
	}

	public void setFileHandle(int fileHandle) {
		this.fileHandle = fileHandle;
	}

	public int getReadMode() {
		return readMode;
	}

	public void setReadMode(int readMode) {
		this.readMode = readMode;
	}

	/*
	 * Given a ksds file (input), open or build the RocksDBStore index holding
	 * the file pointer of each record by key.
	 */

	private void createIndexObjects(String inputFile, int keyOffset, int keyLength) throws FileNotFoundException {
		// The data file must exist and not be a directory; otherwise FileNotFoundException, which
		// open turns into status 35.
		File f = new File(inputFile);
		if (f.exists() && !f.isDirectory()) { // is a file and exists
			String baseFileName = f.getName();
			String basePathName = f.getParent();
			// The index lives beside the data file, e.g. /work/data.ksds uses
			// /work/data.ksds_rocksDBStore, or /work/data.ksds_rocksDBStoreFixed if that exists,
			// which also turns on fixed format.
			String indexFileName = basePathName + File.separatorChar + baseFileName + "_rocksDBStore";
			boolean fixedIndexFileExists = new File(indexFileName + "Fixed").exists();
			if (fixedIndexFileExists) {
				indexFileName = indexFileName + "Fixed";
				this.setFixedFormat(true);
			}
			this.setIndexStore(indexFileName);
			// With no index yet, one is built by scanning the data file in variable format; an
			// existing index is opened read-only instead.
			if (!new File(indexFileName).exists()) {
				// created empty RocksDBStore to store the index;
				// the rocksDB index object will have the file location of the data
				// record defined by the keyvalue as the key.
				long fpos = 0;
				try {
					Options options = new Options();
					options.setCreateIfMissing(true);
					rocksDBStore = RocksDB.open(options, getIndexStoreFileName());
				} catch (RocksDBException e) {
					e.printStackTrace();
					return;
				}
				try (InputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile))) {
					int bytesRead = 0;
					boolean hasBytesToRead = true;
					while (hasBytesToRead) {
						byte[] rdwBytes = new byte[4];
						// Each record begins with a 4-byte RDW whose first two bytes give the
						// big-endian total length including the RDW.
						bytesRead = inputStream.read(rdwBytes);
						if (bytesRead <= 0) {
							break;
						}
						short rdw = getShort(rdwBytes, 0);
						// an RDW of 4 or less leaves no record data
						if ((rdw - 4) <= 0)
							System.err.println("rdw minus 4 <= 0. rdw: " + rdw);
						// A 4-byte RDW is an empty record: fpos moves past it and no key is
						// stored.
						if (rdw == 4) {
							fpos += rdw;
							continue;
						}
						byte[] recBytes = new byte[rdw - 4]; // remove RDW
						bytesRead = inputStream.read(recBytes);
						if (bytesRead <= 0) {
							break;
						}
						// With keyOffset 0, as declare sets, this takes the first keyLength bytes
						// of the record data.
						byte[] keyBytes = Arrays.copyOfRange(recBytes, keyOffset, keyLength);
						// 2 bytes RDW followed by 8 bytes file position
						byte[] fposBytes = new byte[10];
						fposBytes[0] = rdwBytes[0];
						fposBytes[1] = rdwBytes[1];
						longToBytes(fpos, fposBytes, 2);
						// RocksDB put replaces any earlier value, so for duplicate keys the last
						// such record in the file is the one indexed.
						rocksDBStore.put(keyBytes, fposBytes);
						// fpos always points at an RDW, e.g. records with RDWs 104 and 84 are
						// stored at positions 0 and 104.
						fpos += rdw;
					}
				} catch (IOException | RocksDBException ex) {
					setIOStatus(-98);
					// The store, its path and the failure go to ROXIndexUtils.destroyIndex, whose
					// result is thrown from here.
					throw ROXIndexUtils.destroyIndex(rocksDBStore, getIndexStoreFileName(), new Options(), ex);
				}
			} else {
				try {
					Options options = new Options();
					options.setCreateIfMissing(false);
					// Read-only open; a failure is only printed.
					rocksDBStore = RocksDB.openReadOnly(options, getIndexStoreFileName());
				} catch (RocksDBException e) {
					e.printStackTrace();
				}
			}
		} else {
			throw new FileNotFoundException(inputFile + "not found or is a directory");
		}
	}

	private void createIndexObjects(String inputFile, int keyOffset, int keyLength, int recLength)
			throws FileNotFoundException {
		RocksDB.loadLibrary();
		File f = new File(inputFile);
		if (f.exists() && !f.isDirectory()) { // is a file and exists
			String baseFileName = f.getName();
			String basePathName = f.getParent();
			// different set of fixed record filename from vb format
			String indexFileName = basePathName + File.separatorChar + baseFileName + "_rocksDBStoreFixed";
			// The store opened here is held in this local variable, not the rocksDBStore field.
			RocksDB rocksDBStore = null;
			Options options = new Options();
			options.setCreateIfMissing(true);
			if (!new File(indexFileName).exists()) {
				// created empty RocksDBStore to store the index;
				// the rocksDB index object will have the file location of the data
				// record defined by the keyvalue as the key.
				long fpos = 0;
				try {
					rocksDBStore = RocksDB.open(options, indexFileName);
				} catch (RocksDBException e) {
					e.printStackTrace();
					return;
				}
				try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile))) {
					int bytesRead = 0;
					boolean hasBytesToRead = true;
					// Each index value repeats recLength as its 2-byte length, and fpos steps by
					// recLength, e.g. 80-byte records are stored at 0, 80 and 160.
					short rdw = (short) recLength;
					byte[] recBytes = new byte[rdw];
					byte[] rdwBytes = new byte[2];
					shortToByteArray(rdw, rdwBytes, 0);
					while (hasBytesToRead) {
						bytesRead = inputStream.read(recBytes);
						if (bytesRead <= 0)
							break;
						byte[] keyBytes = Arrays.copyOfRange(recBytes, keyOffset, keyLength);
						// 2 bytes RDW followed by 8 bytes file position
						byte[] fposBytes = new byte[10];
						fposBytes[0] = rdwBytes[0];
						fposBytes[1] = rdwBytes[1];
						longToBytes(fpos, fposBytes, 2);
						rocksDBStore.put(keyBytes, fposBytes);
						fpos += rdw;
					}
				} catch (IOException | RocksDBException ex) {
					ex.printStackTrace();
				}
			} else {
				try {
					rocksDBStore = RocksDB.open(options, indexFileName);
				} catch (RocksDBException e) {
					e.printStackTrace();
				}
			}
		} else {
			throw new FileNotFoundException(inputFile + "not found or is a directory");
		}
	}

	// Utility to get two byte big-endian integer data
	private short getShort(byte[] arr, int off) {
			// Big-endian: bytes 0x00 0x68 give 104; lengths above 32767 come back negative as a
			// short.
			return (short) ((arr[off] << 8 & 0xFF00) | ((arr[off + 1] & 0xFF)));
	}

	private int getInt(byte[] arr, int off) {
		// Same two bytes as getShort but as an int, so the range is 0 to 65535.
		return (arr[off] << 8 & 0xFF00) | ((arr[off + 1] & 0xFF));
	}

	private byte[] shortToBytes(short s) {
		byte[] b = new byte[2];
		b[0] = (byte) ((s & 0xFF00) >> 8);
		b[1] = (byte) (s & 0xFF);
		return b;
	}

	/**
	 * Writes value big-endian into array[startFrom] through array[startFrom + 7].
	 */
	private void longToByteArray(long value, byte[] array, int startFrom) {
		for (int i = 7; i >= 0; i--)
			array[startFrom + 7 - i] = (byte) (value >> (8 * i));
	}

	public byte[] longToByteArray(long value) {
		byte[] array = new byte[8];
		longToByteArray(value, array, 0);
		return array;
	}

	/**
	 * Fills result[offset + 7] down to result[offset], lowest byte first, which gives big-endian
	 * order; e.g. 104 ends with 0x68 in the last byte.
	 */
	public static void longToBytes(long l, byte[] result, int offset) {
		for (int i = 7; i >= 0; i--) {
			result[offset + i] = (byte) (l & 0xFF);
			l >>= 8;
		}
	}

	/**
	 * Reads eight bytes from offset, big-endian; Long.BYTES is 8, so each step shifts by one byte.
	 * For an index value, offset 2 covers bytes 2-9.
	 */
	public static long bytesToLong(byte[] b, int offset) {
		long result = 0;
		for (int i = offset; i < (Long.BYTES + offset); i++) {
			result <<= Long.BYTES;
			result |= (b[i] & 0xFF);
		}
		return result;
	}

	/**
	 * Writes the two bytes of value big-endian, high byte first.
	 */
	private void shortToByteArray(short value, byte[] array, int startFrom) {
		for (int i = 1; i >= 0; i--)
			array[startFrom + 1 - i] = (byte) (value >> (8 * i));
	}

	public byte[] shortToByteArray(short value) {
		byte[] array = new byte[2];
		shortToByteArray(value, array, 0);
		return array;
	}

	@Override
	public String toString() {
		try {
			// Builds a multi-line description; any RuntimeException while doing so yields the
			// fixed text below instead.
			String linesep = System.getProperty("line.separator");
			if (linesep == null)
				linesep = "\n";
			StringBuffer result = new StringBuffer();
			result.append("ROXIndexedFile instance").append(linesep);
			result.append("PROTOCOL IS ROX (KSDS)").append(linesep);
			result.append("ORGANIZATION IS INDEXED").append(linesep);
			if (filenameVariable != null) {
				result.append("FILE " + filenameVariable.getName() + "=\"" + filenameVariable.toString()).append(linesep);
			}
			if (assignTo != null) {
				result.append("ASSIGN TO " + assignTo).append(linesep);
			} else {
				result.append("[unknown file]").append(linesep);
			}
			if (fileStatus != null) {
				result.append("FILE STATUS IS " + fileStatus.toString()).append(linesep);
			}
			if (recBuf != null) {
				String recData = null;
				try {
					// The record buffer is shown as text in the runtime's byte encoding, or as hex
					// if that encoding is unsupported.
					recData = new String(recBuf, Variable.getByteEncoding());
				} catch (UnsupportedEncodingException e) {
					recData = HexUtils.printHexBinary(recBuf);
				}
				result.append("RECORD DATA =" + recData).append(linesep);
			}
			return result.toString();
		} catch (RuntimeException t) {
			return "INDEXED FILE";
		}
	}

	private String getUrlProperty() {
		String url = null;
		// Reads the cburl entry from deploy.properties on the classpath; null when the file is
		// missing or unreadable or has no such entry.
		try (InputStream input = ROXIndexedFile.class.getClassLoader().getResourceAsStream("deploy.properties")) {
			Properties prop = new Properties();
			if (input == null) {
				System.err.println("Unable to find deploy.properties on classpath");
			} else {
				prop.load(input);
				url = prop.getProperty("cburl");
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return url;
	}

	private int getSessionId() {
		return sessionId;
	}

	private void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	// RocksDB based Index
	public String getIndexStoreFileName() {
		return indexStoreFileName;
	}

	public void setIndexStore(String indexStoreFileName) {
		this.indexStoreFileName = indexStoreFileName;
	}

	public short getNextRdw() {
		return nextRdw;
	}

	public void setNextRdw(short nextRdw) {
		this.nextRdw = nextRdw;
	}

	public RocksDB getrocksDBStore() {
		return rocksDBStore;
	}

	public void setrocksDBStore(RocksDB rocksDBStore) {
		this.rocksDBStore = rocksDBStore;
	}

	public int getKeyOffset() {
		return keyOffset;
	}

	public void setKeyOffset(int keyOffset) {
		this.keyOffset = keyOffset;
	}

	public int getKeyLength() {
		return keyLength;
	}

	public void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	public boolean isFixedFormat() {
		return fixedFormat;
	}

	public void setFixedFormat(boolean fixedFormat) {
		this.fixedFormat = fixedFormat;
	}

	public int getRecLength() {
		return recLength;
	}

	public void setRecLength(int recLength) {
		this.recLength = recLength;
	}

}
