/*
 * Maps transaction file-control requests (keyed and sequential reads, browses, writes, rewrites,
 * deletes) onto one shared COBOLFile and turns its two-digit file status into TransactionException
 * codes. Each public operation first calls CheckOpen, which attaches a SQL connection from the
 * environment and opens the file on first use. Browses run on separate COBOLFile sessions kept in
 * browseRequests, keyed by a numeric request id, and must be opened by startBr before the read
 * calls or endBr can find them. Transaction hooks (begin, commit, rollback, end, abort, abend)
 * pass straight through to the shared file.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.isamsql.COBOLFile;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

public class FileControlFILE implements Serializable {
	private static final long serialVersionUID = 1L;
	private DCB dcb;
	private COBOLFile cobolFile;
	/**
	 * Key bytes of the previous keyed read that read() may continue from; null forces the next
	 * keyed read to do a fresh lookup.
	 */
	private byte[] lastSubKey;
	private String[] possibleConnectionNames;
	/**
	 * Open browse sessions, keyed by the value normalizeReqID gives; every id that is null or not
	 * numeric shares slot 0.
	 */
	private HashMap<Integer, BrowseRequest> browseRequests;

	public FileControlFILE(DCB dcbInfo, String[] possibleConnectionNamesInfo) {
		dcb = dcbInfo;
		possibleConnectionNames = possibleConnectionNamesInfo;
		cobolFile = new COBOLFile(dcb);
		browseRequests = new HashMap<Integer, BrowseRequest>();
	}

	/**
	 * Turns a request id into a map key: "7" gives 7, while null or "A1" gives 0.
	 */
	private Integer normalizeReqID(String x) {
		if (x == null) {
			return new Integer(0);
		}
		try {
			return Integer.parseInt(x);
		} catch (NumberFormatException e) {
			return new Integer(0);
		}
	}

	/**
	 * Does nothing once the file is open, so the connection is chosen only once for the life of
	 * this object.
	 */
	private void CheckOpen(com.welbenex.etp.transaction.api.TransactionEnvironment env) {
		if (!cobolFile.isOpen()) {
			// A VDB: file with no connection names given falls back to the single name "file".
			if ("VDB:".equals(cobolFile.getDCB().getProtocol())
					&& possibleConnectionNames == null) {
				possibleConnectionNames = new String[] { "file" };
			}
			if (possibleConnectionNames != null) {
				Connection con = null;
				// The first connection that is present and not closed wins; names that throw
				// SQLException are skipped, and if none fits the open is tried without one.
				for (String aConnName:possibleConnectionNames) {
					try {
						con = env.getSqlConnection(aConnName);
						if (con != null && !con.isClosed()) {
							cobolFile.setConnection(con);
							break;
						}
					} catch (SQLException e) {
					}
				}
			}
			boolean isOpen = false;
			try {
				isOpen = cobolFile.open(COBOLFile.Mode.READWRITE);
			} catch (RuntimeException e) {
				throw new TransactionException("Could not open file '"
						+ dcb.getDatasetName() + "', " + e.getMessage(), TransactionException.FILENOTFOUND);
			}
			if (!isOpen) {
				throw new TransactionException("Could not open file '"
						+ dcb.getDatasetName() + "', file status:"
						+ cobolFile.getStatus(), TransactionException.INVREQ);
			}
		}
	}

	private void CheckStatus(COBOLFile cf) {
		CheckStatus(cf.getStatus());
	}

	/**
	 * Negates the numeric status so that each two-digit code maps to a case: "00" gives 0, "02"
	 * gives -2, "23" gives -23. Text that is not a number becomes 99 and falls to the I/O error
	 * branch. Every status other than 00 and 02 throws.
	 */
	private void CheckStatus(String status) {
		int fcStatus;
		try {
			fcStatus = -Integer.parseInt(status);
		} catch (NumberFormatException e) {
			fcStatus = 99;
		}
		switch (fcStatus) {
		case 0:
		case -2: // duplicate key allowed (two rows with same key)
			return; // okay
		case -35:
		case -5:
			throw new TransactionException("Dataset Not Found for '"
					+ dcb.getDatasetName() + "', file status: " + status + ". ",
					TransactionException.FILENOTFOUND);
		case -10:
			throw new TransactionException("End Of File on dataset '"
					+ dcb.getDatasetName() + "', file status: " + status + ". ",
					TransactionException.ENDFILE);
		case -22:
			if (dcb.getOrientation() == DCB.Orientation.INDEXED) {
				throw new TransactionException(
						"Duplicate Indexed Key During Write Not Allowed on dataset '"
								+ dcb.getDatasetName() + "', file status="
								+ status + ". ", TransactionException.DUPREC);
			} else if (dcb.getOrientation() == DCB.Orientation.NUMBERED) {
				throw new TransactionException(
						"Duplicate Relative Record During Write Not Allowed on dataset '"
								+ dcb.getDatasetName() + "', file status="
								+ status + ". ", TransactionException.DUPREC);
			} else {
				throw new TransactionException("I/O error on dataset '"
						+ dcb.getDatasetName() + "', file status: " + status
						+ ". ", TransactionException.IOERR);
			}
		case -23:
			throw new TransactionException(
					"Random Key Not Found, Record Missing on dataset '"
							+ dcb.getDatasetName() + "', file status: " + status
							+ ". ", TransactionException.NOTFND);
		default:
			// any other status is reported as an I/O error
			throw new TransactionException("I/O error on dataset '"
					+ dcb.getDatasetName() + "', file status: " + status + ". ",
					TransactionException.IOERR);
		}
	}

	/**
	 * Throws INVREQ when no browse was started under this id, so every browse read and endBr needs
	 * a prior startBr with the same id.
	 */
	private BrowseRequest CheckReqID(String reqId) {
		Integer reqIdI = normalizeReqID(reqId);
		BrowseRequest browseFile = browseRequests.get(reqIdI);
		if (browseFile == null) {
			throw new TransactionException("No browse reqid '" + reqIdI + "'",
					TransactionException.INVREQ, 34);
		}
		return browseFile;
	}

	/**
	 * Builds the key bytes used for lookups. With a field size of 8 and keyLength 3, a generic key
	 * is the first 3 bytes, while a non-generic key is 8 bytes holding those 3 followed by zeros.
	 * A negative keyLength, or one equal to the size, uses the whole field, and keyLength 12 is
	 * cut down to 8.
	 */
	private byte[] SubKey(IDatatype keyField, int keyLength, boolean generic) {
		byte[] altKey;
		int keySize = keyField.getSize();
		if (keyLength < 0 || keySize == keyLength) {
			altKey = keyField.toByteArray();
		} else {
			if (keyLength > keySize) {
				keyLength = keySize;
			}
			altKey = new byte[generic ? keyLength : keySize];
			System.arraycopy(keyField.toByteArray(), 0, altKey, 0, keyLength);
		}
		return altKey;
	}

	public void abort() throws TransactionException {
		if (cobolFile != null) {
			cobolFile.rollback();
		}
	}

	public void abend() {
		if (cobolFile != null) {
			cobolFile.rollback();
		}
	}

	/**
	 * Compares len bytes after clamping len to what remains in both arrays: key1 of length 5 at
	 * offset 0, key2 of length 3, len 10 compares 3 bytes. A negative len means the rest of key1.
	 * If either array is null the result is false, and a zero length is true.
	 */
	private boolean isEqualKey(byte[] key1, int off1, byte[] key2, int off2, int len) {
		if (key1 == null || key2 == null) {
			return false;
		}
		
		if (len < 0) {
			len = key1.length - off1;
		} else if (len > (key1.length - off1)) {
			len = (key1.length - off1);
		}
		if (len > (key2.length - off2)) {
			len = (key2.length - off2);
		}
		while (len-- > 0) {
			if (key1[off1++] != key2[off2++]) {
				return false;
			}
		}

		return true;
	}
	
	class BrowseRequest {
		COBOLFile cobolFile;
		IDatatype keyField;
		public byte [] keyData;
		int keyLength;
		boolean generic;
		String sysId;
		int compareMode;
		int keyMode;
		boolean readForward;
		int readMode;
		int duplicateCount;
		int maxDuplicateCount;
		byte [] priorKeyValue;
		
		/**
		 * Matches the record bytes at the key field's record position against the stored key, over
		 * keyLength for a positive generic key and otherwise over the full field size; keys that
		 * are not Variable never match.
		 */
		public boolean equalKeyWithinRecord (byte [] record) {
			int compareLen;
			if (keyField == null) {
				return false;
			} else if (keyField instanceof Variable) {
				Variable kf = (Variable)keyField;
				if (generic && (keyLength > 0)) {
					compareLen = keyLength;
				} else {
					compareLen = kf.getSize();
				}
				return isEqualKey(record, kf.getRecordPosition(), keyData, 0, compareLen);
			} else {
				return false;
			}
		}
	}

	public void prepare() throws TransactionException {
	}

	public void begin() throws TransactionException {
		// Called when transaction is started
		if (cobolFile != null) {
			cobolFile.begin();
		}
	}

	public void rollback() throws TransactionException {
		if (cobolFile != null) {
			cobolFile.rollback();
		}
	}

	public void commit() throws TransactionException {
		if (cobolFile != null) {
			cobolFile.commit();
		}
	}

	public void end() {
		// Called when transaction is ending
		if (cobolFile != null) {
			cobolFile.commit();
		}
	}

	public void startBr(com.welbenex.etp.transaction.api.TransactionEnvironment env,
			IDatatype keyField, int keyLength, boolean generic, String reqId,
			String sysId, int compareMode, int keyMode) {
	
		CheckOpen(env);
		// Each browse gets its own session on the file
		BrowseRequest browseRequest = new BrowseRequest();
		try {
			browseRequest.cobolFile = new COBOLFile(cobolFile);
		} catch (RuntimeException e) {
			throw new TransactionException(
					"This file protocol '"
							+ dcb.getProtocol()
							+ "' may not be used within ETP as it does not support multi-session concurrency (RuntimeException: "
							+ e.toString() + ")", TransactionException.IOERR);
		}
		browseRequest.generic = generic;
		browseRequest.keyField = keyField;
		browseRequest.keyData = SubKey(keyField, keyLength, generic);
		browseRequest.keyLength = keyLength;
		browseRequest.keyMode = keyMode;
		browseRequest.sysId = sysId;
		browseRequest.readForward = true;
		browseRequest.readMode =1;
		browseRequest.duplicateCount = 0;
		browseRequest.maxDuplicateCount = 0;
		browseRequest.priorKeyValue = null;
		// The request is registered only when positioning succeeds; on failure the status is saved
		// before close so that CheckStatus can report it.
		if (browseRequest.cobolFile.start(compareMode, browseRequest.keyData)) {
			browseRequests.put(normalizeReqID(reqId), browseRequest);
		} else {
			String saveStatus = browseRequest.cobolFile.getStatus();
			browseRequest.cobolFile.close();
			CheckStatus(saveStatus);
		}
	}

	public void endBr(com.welbenex.etp.transaction.api.TransactionEnvironment env, String reqId, String sysId) {
		CheckOpen(env);
		BrowseRequest browseRequest = CheckReqID(reqId);
		// The browse session is ended and closed before its id is freed, so the same id can be
		// reused by a later startBr.
		browseRequest.cobolFile.end();
		browseRequest.cobolFile.close();
		browseRequests.remove(normalizeReqID(reqId));
	}

	public byte[] readBrowse(com.welbenex.etp.transaction.api.TransactionEnvironment env, int readMode,
			IDatatype token, int length, IDatatype keyField, int keyLength,
			String reqId, String sysId, int keyMode, boolean noSuspend,
			int direction, boolean [] dupcheck) {
		CheckOpen(env);
		BrowseRequest browseRequest = CheckReqID(reqId);
		browseRequest.readMode = readMode;
		
		// Zero, null or non-positive arguments fall back to the values stored by startBr.
		if (keyMode == 0) {
			keyMode = browseRequest.keyMode;
		}
		if (keyField == null) {
			keyField = browseRequest.keyField;
		}
		if (keyLength <= 0) {
			keyLength = browseRequest.keyLength;
		}
		if (sysId==null) {
			sysId = browseRequest.sysId;
		}
		
		byte[] record;
		
		if (keyField == null) {
			// With no key this continues from the browse cursor; otherwise it reads at the key
			// rebuilt with the browse's generic setting.
			record = browseRequest.cobolFile.read();			
		} else {
			record = browseRequest.cobolFile.read(SubKey(keyField, keyLength,browseRequest.generic));
		}
		if (record == null) {
			throw new TransactionException("Browsing READ is out of rows. ", TransactionException.ENDFILE);
		}
		// Status 02 is captured before CheckStatus, which accepts it silently, so the caller
		// learns of a duplicate key through dupcheck[0]; the array must hold at least one element.
		dupcheck[0] = browseRequest.cobolFile.getStatus().equals("02");
		CheckStatus(browseRequest.cobolFile);
		return record;
	}
	
	public byte[] readNext(com.welbenex.etp.transaction.api.TransactionEnvironment env, int readMode,
			IDatatype token, int length, IDatatype keyField, int keyLength,
			String reqId, String sysId, int keyMode, boolean noSuspend,
			boolean[] dupcheck) {
		CheckOpen(env);
		BrowseRequest browseRequest = CheckReqID(reqId);
		
		if (keyMode == 0) {
			keyMode = browseRequest.keyMode;
		}
		if (keyField == null) {
			keyField = browseRequest.keyField;
		}
		if (keyLength < 0) {
			keyLength = browseRequest.keyLength;
		}
		if (sysId==null) {
			sysId = browseRequest.sysId;
		}
		
		browseRequest.readForward = true;
		browseRequest.readMode = readMode;
		
		cobolFile.setReadMode(browseRequest.readMode);		
		// For a VDB ESDS file the key is a byte offset, turned into a 1-based record number:
		// offset 160 with length 80 gives 3, and offset 0 gives 1.
		if (keyMode == 1 && browseRequest.cobolFile.is_VDB_ESDS() && keyField != null) {
			browseRequest.cobolFile.setESDSKey(
					(keyField.toInt() == 0) ? 1 : (Math.round(keyField.toInt() / length) + 1));
		}
		
		byte[] record = browseRequest.cobolFile.read();
		if (record ==null) {
			throw new TransactionException("Browsing READ is out of rows.", TransactionException.ENDFILE, 90); 
		}
		if (keyMode == 1 && browseRequest.cobolFile.is_VDB_ESDS() && keyField != null) {
			// Writes back the offset of the record just read: record number 4 with length 80
			// stores 240.
			keyField.fromInt((browseRequest.cobolFile.getESDSKey() - 1) * length);
		}
		
		dupcheck[0] = browseRequest.cobolFile.getStatus().equals("02");
		CheckStatus(browseRequest.cobolFile);
		return record;
	}

	public byte[] readPrev(com.welbenex.etp.transaction.api.TransactionEnvironment env, int readMode,
			IDatatype token, int length, IDatatype keyField, int keyLength,
			String reqId, String sysId, int keyMode, boolean noSuspend, boolean [] dupcheck) {
		CheckOpen(env);
		BrowseRequest browseRequest = CheckReqID(reqId);
		
		if (keyMode == 0) {
			keyMode = browseRequest.keyMode;
		}
		if (keyField == null) {
			keyField = browseRequest.keyField;
		}
		if (keyLength <= 0) {
			keyLength = browseRequest.keyLength;
		}
		if (sysId==null) {
			sysId = browseRequest.sysId;
		}
		
		// Marks the browse as moving backward; the record comes from readPrev on the browse's own
		// session.
		browseRequest.readForward = false;
		browseRequest.readMode = readMode;
		byte[] record = browseRequest.cobolFile.readPrev();
		if (record ==null) {
			throw new TransactionException("Browsing READ is out of rows. ", TransactionException.ENDFILE, 90);
		}
		dupcheck[0] = browseRequest.cobolFile.getStatus().equals("02");
		CheckStatus(browseRequest.cobolFile);
		return record;
	}

	public void write(com.welbenex.etp.transaction.api.TransactionEnvironment env, boolean massInsert, byte[] from, int length,
			IDatatype keyField, int keyLength, String sysId, int keyMode,
			boolean noSuspend) {
		CheckOpen(env);
		byte[] keyValue;
		
		switch (keyMode) {
		// Mode 1 divides the key value by the record length and writes the result as decimal text:
		// 240 with lrecl 80 gives "3". Mode 2 uses the key's text form.
		case 1:
			if (keyField == null) { 
				keyValue = null;
			} else {
				keyValue = (keyField.toLong() / dcb.getLrecl().intValue() + "").getBytes();
			}
			break;
			
		case 2:
			if (keyField == null) { 
				keyValue = null;
			} else {
				keyValue = keyField.toText().getBytes();
			}
			break;
			
		default: // keyed normally
			if (keyField == null) { 
				keyValue = null;
			} else {
				keyValue = SubKey(keyField, keyLength,false);
				// A keyed write clears the remembered read key, so the next keyed read() does a
				// fresh lookup.
				lastSubKey = null;
			}
			break;
		}
		// A failed write is always turned into an exception by CheckStatus, since 00 and 02 are
		// the only statuses it lets pass.
		if (cobolFile.write(from, keyValue)) {
			return;
		}
		CheckStatus(cobolFile);
	}

	public void rewrite(com.welbenex.etp.transaction.api.TransactionEnvironment env, IDatatype token, byte[] from, int length,
			String sysId, boolean noSuspend) {
		CheckOpen(env);
		if (cobolFile.rewrite(from)) {
			return;
		}
		CheckStatus(cobolFile);
	}

	public byte[] read(com.welbenex.etp.transaction.api.TransactionEnvironment env, int readMode, IDatatype token, int length,
			IDatatype keyField, int keyLength, boolean generic, String sysId,
			int keyMode, int compareMode, boolean noSuspend, boolean[] dupcheck) {
		CheckOpen(env);
		cobolFile.setReadMode(readMode);		
		byte[] record;
		DCB dcb;
		boolean seqRead;
		
		if (keyField == null) {
			record = cobolFile.read();
			seqRead = true;
		} else {
			byte [] subKey = SubKey(keyField, keyLength, generic);
			// Repeating the last key on a file that is not accessed through its VSAM primary key
			// reads the next record instead of looking the key up again; while lastSubKey is null
			// the comparison is false, so the first read is always keyed.
			if (!cobolFile.isVsamPrimaryKey() && isEqualKey(subKey,0,lastSubKey,0,keyLength)) {
				// reuse of {generic} key, same key, just get next record
				record = cobolFile.read();
				seqRead = true;				
			} else {
			    record = cobolFile.read(subKey, compareMode);
				// seqRead then records whether this keyed lookup repeated the previous key; it
				// chooses ENDFILE or NOTFND below.
				seqRead = isEqualKey(subKey,0,lastSubKey,0,keyLength);
			}
			lastSubKey = null;
			CheckStatus(cobolFile);
			// If GENERIC Key end of matching keys on dataset
			dcb = cobolFile.getDCB();
			// Decides whether the next read may continue from this key. A non-generic read with a
			// nonzero compare mode keeps it, a record whose key no longer matches is dropped and
			// the key forgotten, a generic read keeps it, and an exact read forgets it.
			if (dcb == null) {
				lastSubKey = subKey;
			} else if (!generic && compareMode != 0) {
				lastSubKey = subKey;
			} else if (isKeyLengthOffsetPassed(keyLength, record, subKey, dcb)) {
				record = null;
				lastSubKey = null;
			} else if (generic) {
				lastSubKey = subKey;
			} else {
				lastSubKey = null;
			}
		}
		// A generic read that has run past its matching keys ends with ENDFILE when it was
		// continuing and NOTFND when it was a fresh lookup; an exact read always ends with NOTFND.
		if (record == null) {
			if (generic) {
				if (seqRead) {
					throw new TransactionException("GENERIC Key end of matching keys on dataset '" + this.dcb.getDatasetName() + "'.", TransactionException.ENDFILE);
				} else {
					throw new TransactionException("GENERIC Key Not Found, Record Missing on dataset '" + this.dcb.getDatasetName() + "'.", TransactionException.NOTFND);
				}
			} else {
				throw new TransactionException("Exact Key Not Found or reached End of Duplicate Keys on dataset '" + this.dcb.getDatasetName() + "'.", TransactionException.NOTFND);
			}
		} else {
			return record;
		}
	}

	/**
	 * True when the DCB defines a key offset and length and the record's bytes at the first key
	 * offset differ from the lookup key, compared over keyLength or, when keyLength is -1, over
	 * the DCB's first key length.
	 */
	private boolean isKeyLengthOffsetPassed(int keyLength, byte[] record, byte[] subKey, DCB dcb) {
		return (dcb.getKeyOffset() != null) && (dcb.getKeyLength() != null)
				&& !isEqualKey(subKey, 0, record,
						dcb.getKeyOffset()[0], 
						(keyLength == -1) ? dcb.getKeyLength()[0].intValue() : keyLength);
	}

	public int delete(com.welbenex.etp.transaction.api.TransactionEnvironment env, IDatatype token,
			IDatatype keyField, int keyLength, boolean generic, String sysId,
			boolean noSuspend, int keyMode) {
		CheckOpen(env);
		if (keyField == null) {
			// Without a key the delete returns 1 when deleteByKey succeeds and 0 when it does not,
			// with no status check on the 0 path.
			if (cobolFile.deleteByKey(null, generic)) {
				CheckStatus(cobolFile);
				return 1;
			}
			return 0;
		}
		
		byte[] keyValue;
		
		switch (keyMode) {
		case 1:
			keyValue = (keyField.toLong() / dcb.getLrecl().intValue() + "").getBytes();
			break;
			
		case 2:
			keyValue = keyField.toText().getBytes();
			break;
			
		default: // keyed normally
			keyValue = SubKey(keyField, keyLength, generic);
		}
		
		// The result of the keyed delete is ignored; CheckStatus raises any failure, so reaching
		// the return means the delete succeeded.
		cobolFile.deleteByKey(keyValue, generic);
		CheckStatus(cobolFile);
		return 1;
	}
}
