/*
 * Carries out transaction-style file commands (browse start, next, previous and end; keyed read,
 * write, rewrite, delete) on a COBOLFile built from a DCB, and turns COBOL file status strings
 * into TransactionException conditions. Every file command first calls CheckOpen, which opens the
 * shared file on first use, attaching the first usable SQL connection from a list of candidate
 * names. Browses run on their own COBOLFile copy, kept in a map by numeric request id, so startBr
 * must come before readBrowse, readNext, readPrev or endBr for that id. Keyed reads keep
 * lastSubKey between calls so that a repeated key reads on sequentially.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.isamsql.COBOLFile;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

public class FileControlFILE implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Holds the state of one browse: its own file handle, the start key, and the defaults that
	 * later browse reads fall back to when the caller passes 0, null or a non-positive length.
	 */
	class BrowseRequest  {
		COBOLFile cobolFile;
		public byte[] keyData;
		IDatatype keyField;
		int keyLength;
		boolean generic;
		String sysId;
		int compareMode;
		int keyMode;
		boolean readForward;
		int readMode;
		int duplicateCount;
		int maxDuplicateCount;
		byte[] priorKeyValue;
		/**
		 * Compares the stored key bytes with the record at the Variable's record position; a
		 * generic browse with a positive keyLength compares only that many bytes, otherwise the
		 * Variable's full size. Returns false when the key field is not a Variable.
		 */
		public boolean equalKeyWithinRecord(byte[] r) {
			if (keyField != null && keyField instanceof Variable) {
				Variable var = (Variable)keyField;
				int keylen = generic && keyLength > 0 ? keyLength : var.getSize();
				return isEqualKey(r, var.getRecordPosition(), keyData,0,keylen);
			}
			return false;
		}
	}
	
	private DCB dcb;
	private COBOLFile cobolFile;
	/**
	 * Key of the last keyed read that stayed in range; read() uses it to choose a sequential read
	 * over a repositioning one, and null forces the next keyed read to reposition.
	 */
	private byte[] lastSubKey; 
	private String[] possibleConnectionNames;
	/**
	 * Keys come from normalizeReqID, so "7" and "07" name the same browse, and null or non-numeric
	 * ids all share slot 0.
	 */
	private HashMap<Integer, BrowseRequest>  browseRequests;
	
	
	public FileControlFILE(DCB d, String[] connectionNames) {
		dcb = d;
		possibleConnectionNames = connectionNames;
		// create a COBOLFile service to handle file commands 
		cobolFile = new COBOLFile(dcb); 

		browseRequests = new HashMap<Integer, BrowseRequest>();
	}
	
	/**
	 * Parses the request id as a decimal integer; null or unparsable text such as "A1" gives 0
	 * instead of an error.
	 */
	private Integer normalizeReqID(String reqid) {
		if (reqid==null) {
			return new Integer(0);
		}
		try {
			return Integer.parseInt(reqid);
		} catch (NumberFormatException e) {
			return new Integer(0);
		}
		
	}
	
	/**
	 * Does nothing once the file is open. Candidate names are tried in order, and the first
	 * connection that is not closed is attached; an SQLException counts as "not available". If no
	 * connection is found, the open is still attempted. A RuntimeException from open becomes code
	 * 12, and a false result becomes code 16 with the file status.
	 */
	private void CheckOpen(TransactionEnvironment transactionEnvironment) {
		if(!cobolFile.isOpen() ) {
			// try to open dataset 
			if ("VDB:".equals(cobolFile.getDCB().getProtocol()) && possibleConnectionNames==null) {
				possibleConnectionNames = new String[] {"file"};
			}
			if (possibleConnectionNames!=null) {
				Connection con;
				for (String present_connection_name : possibleConnectionNames) {
					try {
						con = transactionEnvironment.getSqlConnection(present_connection_name);
					} catch (SQLException e) {
						con = null;
					}
					if (con!=null) {
						try { 
							if (!con.isClosed()) {
								cobolFile.setConnection(con);
								break;
							}
						} catch (SQLException e) {
							con = null;
						}
					}
				} 
			}
			boolean ok;
			try {
				ok = cobolFile.open(COBOLFile.Mode.READWRITE);	
			} catch (RuntimeException e) {
				throw new TransactionException("Could not open file '" + dcb.getDatasetName() + "', " + e.getMessage(), 12);				
			}
			if(!ok) {
				throw new TransactionException(
						"Could not open file '" + dcb.getDatasetName() +
						"', file status:" + cobolFile.getStatus(),
						16);
			}
		}
	}
	
	private void CheckStatus(COBOLFile file) {
		CheckStatus(file.getStatus());
	}
	
	/**
	 * Negating the parsed status lets the cases read as negatives, e.g. "23" gives -23, which
	 * raises code 13 with the extra flag set. "00" and "02" pass. Text that does not parse becomes
	 * 99 and falls to the default I/O error, code 17.
	 */
	private void CheckStatus(String status) {
        // mapping of file status codes to CICS conditions
        //
		// convert to negative number for lookup; unparsable status maps to 99
		int statval;
		try {
			statval = - Integer.parseInt(status)  ;
		} catch (NumberFormatException e) {
			statval=99;
		}
		switch(statval) {		
	        case 0:
	        case -2:
	        	return; // no error condition to map 
	        case -10:
	        	throw new TransactionException("End Of File on dataset '" + dcb.getDatasetName() +
            			"', file status: " + status + ". ",
						20);			        	
	        case -22:
	        	// Status 22 means a duplicate key for INDEXED and a duplicate relative record for
	        	// NUMBERED (both code 14); any other orientation reports a general I/O error.
	        	if(dcb.getOrientation() ==  DCB.Orientation.INDEXED) {
	            	throw new TransactionException("Duplicate Indexed Key During Write Not Allowed on dataset '" + dcb.getDatasetName() +
	            			"', file status=" + status + ". ",
							14);
	            } else if(dcb.getOrientation() ==  DCB.Orientation.NUMBERED) {
	            	throw new TransactionException("Duplicate Relative Record During Write Not Allowed on dataset '" + dcb.getDatasetName() + 
	            			"', file status=" + status + ". ",
							14);
	            } else {
	            	throw new TransactionException("I/O error on dataset '" + dcb.getDatasetName() +
            			"', file status: " + status + ". ",
						17);
	            }
	        case   -5:	        	
	        case -35:	        	
	        	throw new TransactionException("Dataset Not Found for '" + dcb.getDatasetName()  + "', file status: " + status + ". ", 12);
	        case -23:
	        	throw new TransactionException("Random Key Not Found, Record Missing on dataset '" + dcb.getDatasetName() + "', file status: " + status + ". ", 13, true);
            default:
            	throw new TransactionException("I/O error on dataset '" + dcb.getDatasetName() + "', file status: " + status + ". ",
						                       17);
		}
	}

	
	/**
	 * Unknown ids raise code 16 with the secondary value 34, before any browse state is touched.
	 */
	private BrowseRequest CheckReqID(String reqid) {
		Integer numreq = normalizeReqID(reqid);
		BrowseRequest req = browseRequests.get(numreq);
		if (req==null) {
			throw new TransactionException("No browse reqid '" + numreq + "'", 16, 34);
		}
		return req;
	}

	/**
	 * Builds the key bytes used for positioning. Example: key size 8, datalen 3: generic gives a
	 * 3-byte array; non-generic gives an 8-byte array whose first 3 bytes are copied and whose
	 * remaining 5 stay zero. A negative datalen, or one equal to the size, returns the full key. A
	 * datalen above the size is cut to the size.
	 */
	private byte[] SubKey(IDatatype key, int datalen, boolean generic) {				
		int size = key.getSize();
		if (datalen >= 0 && size != datalen) {
			if (datalen > size) {
				datalen = size;
			}
			
			byte[] keyvalue = key.toByteArray();
			byte[] sub = new byte[generic ? datalen : size];
			System.arraycopy(keyvalue, 0, sub, 0, datalen);
			
			return sub;
		} else {
			return key.toByteArray();
		}

	}
	
	/**
	 * Copies the shared file so the browse keeps its own position. A protocol whose copy
	 * constructor throws is rejected with code 17. The browse is registered only if start
	 * succeeds. Otherwise the copy is closed and the status is mapped to an exception. Reusing a
	 * reqid replaces the map entry.
	 */
	public void startBr(
			TransactionEnvironment transactionEnvironment,
			IDatatype ridfld, int keylen, boolean generic,
			String reqidString, String sysidString,
			int rid_mode, int keyMode
	) {
		CheckOpen(transactionEnvironment);
		
		BrowseRequest br = new BrowseRequest();

		try {
			br.cobolFile = new COBOLFile(cobolFile);
		} catch (RuntimeException e) {
			throw new TransactionException("This file protocol '" + dcb.getProtocol() +"' may not be used within ETP as it does not support multi-session concurrency (RuntimeException: " + e.toString()+")", 17);				
		}
		
		br.generic = generic;
		br.keyField = ridfld;
		br.keyData = SubKey(br.keyField,keylen,generic);
		br.keyLength = keylen;
		br.keyMode = keyMode;
		br.sysId = sysidString;
		br.readForward = true;
		br.readMode = 1;
        br.duplicateCount = 0;
        br.maxDuplicateCount = 0;
        br.priorKeyValue = null;
		if (br.cobolFile.start(rid_mode, br.keyData)) {
			browseRequests.put(normalizeReqID(reqidString), br);
		} else {
			String status = br.cobolFile.getStatus();
			br.cobolFile.close();
			
			CheckStatus(status);
			
		}

	}

	/**
	 * The unknown-id check runs before anything is closed. The browse's copy is ended and closed,
	 * then the entry is removed, so the id can be started again.
	 */
	public void endBr(
			TransactionEnvironment transactionEnvironment,
			String reqidString, String sysidString
	)  {

		CheckOpen(transactionEnvironment);
		
		BrowseRequest br = CheckReqID(reqidString);

		br.cobolFile.end();
		br.cobolFile.close();
		browseRequests.remove(normalizeReqID(reqidString));
		
	}
	
	/**
	 * Missing arguments fall back to the values stored by startBr. With no key at all the read is
	 * sequential; otherwise it repositions using SubKey with the browse's generic flag. A null
	 * record raises code 20. Status "02" sets is_eof[0] and then passes CheckStatus.
	 */
	public byte[] readBrowse(
			TransactionEnvironment transactionEnvironment,
			int readMode, IDatatype intoVariable /*ignored*/,
			int toLength /* relLength ignored */, IDatatype ridfld,
			int keylen, String reqIdString, String sysidString,
			int keyMode, boolean update /* ignored */,
			int disposition /*ignored*/, boolean[] is_eof
	) {
        CheckOpen(transactionEnvironment);
        
        BrowseRequest br = CheckReqID(reqIdString);

        br.readMode = readMode;
        
		if (keyMode==0) {
			keyMode = br.keyMode;
		}

		if (ridfld==null) {
			ridfld = br.keyField;
		}
		
		if (keylen <= 0) {
			keylen = br.keyLength; 
		}
		
		if (sysidString == null) {
			sysidString = br.sysId;
		}
		
		byte[] record;
		if (ridfld==null) {
			record = br.cobolFile.read();			
		} else {			
			record = br.cobolFile.read(SubKey(ridfld,keylen,br.generic));
		}
		if(record==null) {
			throw new TransactionException("Browsing READ is out of rows. ", 20);        		
		} else {
			is_eof[0] = br.cobolFile.getStatus().equals("02");
		}
		
		CheckStatus(br.cobolFile);
		
		return record;
		
	}
	
	/**
	 * Unlike readBrowse, only a negative keylen falls back to the stored length, so 0 is passed
	 * through. Forward direction and read mode are recorded on the browse before reading.
	 */
	public byte[] readNext(
			TransactionEnvironment transactionEnvironment,
			int readMode, IDatatype intoVariable /*ignored*/,
			int toLength /* record length for ESDS key */, IDatatype ridfld,
			int keylen, String reqIdString, String sysidString,
			int keyMode, boolean update /* ignored */, boolean[] is_eof
	) {
        CheckOpen(transactionEnvironment);
        
        BrowseRequest br = CheckReqID(reqIdString);

		if (keyMode==0) {
			keyMode = br.keyMode;
		}

		if (ridfld==null) {
			ridfld = br.keyField;
		}
		
		if (keylen < 0) {
			keylen = br.keyLength;
		}
		
		if (sysidString == null) {
			sysidString = br.sysId;
		}
		
		br.readForward = true;
		
        br.readMode = readMode;
		
        this.cobolFile.setReadMode(br.readMode);
        
		// For an ESDS reached through VDB with keyMode 1, ridfld holds a byte offset that is
		// turned into a 1-based record number. Example: toLength 100, offset 250 gives 250/100 =
		// 2, plus 1 = record 3; offset 0 gives record 1. A nonzero offset needs a nonzero
		// toLength.
		if (keyMode==1 && br.cobolFile.is_VDB_ESDS() && ridfld!=null) {			
			int key = ridfld.toInt(); 
			br.cobolFile.setESDSKey( key== 0 ? 1 : Math.round(key/toLength)+1);	        	
		}
		
		byte[] record = br.cobolFile.read();
		if(record==null) {
			throw new TransactionException("Browsing READ is out of rows.", 20, 90);
		}
		
		// Writes the position back as a byte offset, e.g. record 3 with toLength 100 gives 200, so
		// the caller's ridfld follows the browse.
		if (keyMode==1 && br.cobolFile.is_VDB_ESDS() && ridfld!=null) {		
			ridfld.fromInt((br.cobolFile.getESDSKey() - 1) * toLength);
		}
		
		is_eof[0] = br.cobolFile.getStatus().equals("02");
		
		CheckStatus(br.cobolFile);
		
		return record;
		
	}
	
	/**
	 * Always reads the previous record from the browse's current position; the key arguments only
	 * go through the same fallbacks and do not reposition. The direction flag is set to false
	 * before reading.
	 */
	public byte[] readPrev(
			TransactionEnvironment transactionEnvironment,
			int readMode, IDatatype intoVariable /*ignored*/,
			int toLength /* relLength ignored */, IDatatype ridfld,
			int keylen, String reqIdString, String sysidString,
			int keyMode, boolean update /* ignored */, boolean[] is_eof
	) {
        CheckOpen(transactionEnvironment);
        
        BrowseRequest br = CheckReqID(reqIdString);

		if (keyMode==0) {
			keyMode = br.keyMode;
		}

		if (ridfld==null) {
			ridfld = br.keyField;
		}
		
		if (keylen <= 0) {
			keylen = br.keyLength;
		}
		
		if (sysidString == null) {
			sysidString = br.sysId;
		}
		
		
		br.readForward = false;

        br.readMode = readMode;
		
		byte[] record = null;
		record = br.cobolFile.readPrev();
		if(record==null) {
			throw new TransactionException("Browsing READ is out of rows. ", 20, 90);        		
		} else {
			is_eof[0] = br.cobolFile.getStatus().equals("02");
		}
		
		CheckStatus(br.cobolFile);
		
		return record;
		
	}	
	
	/**
	 * A null ridfld always gives a null key. keyMode 1 turns a byte offset into a relative record
	 * number written as decimal text, e.g. offset 400 with lrecl 80 gives "5". keyMode 2 uses the
	 * field's text. Any other mode takes a non-generic SubKey. The status is checked only when
	 * write returns false.
	 */
	public void write(
			TransactionEnvironment transactionEnvironment,
			boolean discardLength,
			byte[] record,
			int length,
			IDatatype ridfld, int keylen,
			String rba, // ignored
			int keyMode,
			boolean noSuspend // ignored
	) {
		CheckOpen(transactionEnvironment);
		
		byte[] useKey;
		
		switch(keyMode) {
		case 1:			
			if(ridfld == null)
			{
				useKey = null;
			}
			else
			{
				long rid = ridfld.toLong();
				useKey = (rid / dcb.getLrecl().intValue() + "").getBytes();
			}
			break;
		case 2:
			if(ridfld == null)
			{
				useKey = null;
			}
			else
			{
				useKey = ridfld.toText().getBytes();
			}
			break;

		default:
			if(ridfld == null)
			{
				useKey = null;
			}
			else
			{
				// let SubKey make a partial length copy of the ridfld contents
				useKey = SubKey(ridfld, keylen, false);
				// A keyed write clears the read cursor so the next keyed read repositions rather
				// than reading on.
				lastSubKey = null;
			}
            break;
		}
		
		if(!cobolFile.write(record, useKey)) {
			CheckStatus(cobolFile);
		}
		
	}
	
	/**
	 * Rewrites through the shared handle; only the record bytes are passed on.
	 */
	public void rewrite(
			TransactionEnvironment transactionEnvironment,
			IDatatype ridfld, 
			byte[] record,
			int length,
			String reqID,
			boolean noSuspend
	) {
		CheckOpen(transactionEnvironment);
		
		if(!cobolFile.rewrite(record)) {
			CheckStatus(cobolFile);
		}
	}
	
	public byte[] read(
			TransactionEnvironment transactionEnvironment,
			int readMode, IDatatype intoVariable /*ignored*/,
			int toLength /* relLength ignored */, IDatatype ridfld,
			int keylen, boolean generic, String rba /*ignored*/,
			int setRidField /*ignored*/, int keyMode,									
			boolean update /* ignored */,
			boolean[] is_eof /* ignored */
	) {
		CheckOpen(transactionEnvironment);
		
        cobolFile.setReadMode(readMode);

		byte[] record = null;
		// Stays true when no key is given. With a key it records whether the key matches the
		// previous one, which later picks the generic error message.
		boolean isSameAsLastKey = true;
		
		if(ridfld != null) {
			byte[] key = SubKey(ridfld, keylen, generic); 
			
			isSameAsLastKey = lastSubKey != null && isEqualKey(key,0,lastSubKey,0,keylen);
			// has the key changed?
			if (cobolFile.isVsamPrimaryKey()) {
				// for VSAM file there could be multiple records that are generic, so key has to be applied
				record = cobolFile.read(key, keyMode);			
			} else {
				// Non-VSAM files read sequentially when the key equals lastSubKey over keylen
				// bytes (the whole key when keylen is -1), and reposition otherwise.
				if (lastSubKey == null || !isEqualKey(key,0,lastSubKey,0,keylen) ) {
					record = cobolFile.read(key, keyMode);
				} else {
			        // same as last key, so sequential read is OK
			        record = cobolFile.read();
				}
			}
			
			lastSubKey = null;
			// The status is checked before the key-range test, so a missing record on a keyed read
			// raises through CheckStatus first.
			CheckStatus(cobolFile);

            // check if sequence of records for GENERIC are still in desired key range, and if not return no record
			DCB tempdcb = cobolFile.getDCB();
            if (tempdcb != null) {
                // Generic and exact (keyMode 0) reads test whether the returned record still
                // carries the key at the DCB key offset. A mismatch drops the record. Generic
                // reads keep the key to continue the scan; exact reads clear it, so every exact
                // read repositions.
                if (generic || keyMode == 0) {
                    if (isKeyLengthOffsetPassed(keylen, record, key, tempdcb)) {
                            // sequential GENERIC scan went past end of key range
                            record = null;
                    } else {
                    	if (generic) {
                            lastSubKey = key;  // save key for succeeding reads
                    	} else {
                    		lastSubKey = null; // prevent succeeding reads
                    	}
                    }
                } else {
                    lastSubKey = key;  // save key for succeeding reads
                }
                
            } else {
            	lastSubKey = key;  // save key for succeeding reads
            }
            
            
		} else { 
			// no key provided, do unqualified read (typically this is for ESDS)
			record = cobolFile.read();
		}
			
		// A generic read that continued the same key ends with code 20; a generic read with a new
		// key, and any non-generic read, gives code 13.
		if(record == null) {
		        if (generic) {
		        	if (isSameAsLastKey) {
						throw new TransactionException(
								"GENERIC Key end of matching keys on dataset '" + dcb.getDatasetName() + "'.", 20);       
				    } else {
				    	throw new TransactionException(
				        		"GENERIC Key Not Found, Record Missing on dataset '" + dcb.getDatasetName() + "'.", 13);       
				    }
		        } else {
		        	throw new TransactionException(
		        		"Exact Key Not Found or reached End of Duplicate Keys on dataset '" + dcb.getDatasetName() + "'.", 13);        		
		        }
		    
		} 
		
		return record;
		
	}

	/**
	 * True only when the DCB gives key offsets and lengths and the record differs from the key at
	 * the first offset. keylen -1 uses the DCB's first key length. Example: offset 4, keylen 6
	 * compares record bytes 4 to 9 with key bytes 0 to 5.
	 */
	private boolean isKeyLengthOffsetPassed(int keylen, byte[] record, byte[] key2,
			com.welbenex.ecs.isamsql.DCB tempdcb) {
		return tempdcb.getKeyOffset() != null && tempdcb.getKeyLength() != null
		                && !isEqualKey(key2, 0, record, tempdcb.getKeyOffset()[0] , 
		                		       keylen==-1 ? tempdcb.getKeyLength()[0] : keylen );					
	}
	
	// fast byte array comparison 
    private boolean isEqualKey(byte[] key1, int k1start, byte[] key2, int k2start, int length ) {
    	// Either array being null gives false. The length is cut to what remains in both arrays,
    	// e.g. key1 length 5 from 0, key2 length 10 from 4, length 8 gives min(5, 6) = 5 bytes
    	// compared. A zero length gives true.
    	if(key1 == null || key2 == null) {
    		return false;
    	}
 
    	if (length<0) {
    		length = key1.length - k1start; // short-hand for "if equal through key1"    		
    	} else if(length > key1.length - k1start) {
    		length = key1.length - k1start;
    	}
    	if (length > key2.length - k2start) {
    		length = key2.length - k2start;
    	}
		while(length-- > 0) {
			if(key1[k1start++] != key2[k2start++]) {
				return false;
			}
		}
		return true;
	}

	/* returns count of records deleted (1 OK, 0 NOTFND) */
	public int delete(
			TransactionEnvironment transactionEnvironment,
			IDatatype ridbid,
			IDatatype ridfld, int keylen, boolean generic, 
			String rba, // ignored
			boolean noSuspend, int keyMode
	) {
		// With a key, the outcome rests on CheckStatus, so a missing record raises an exception
		// instead of returning 0. Key derivation matches write, except that the default mode keeps
		// the generic flag.
		CheckOpen(transactionEnvironment);
		
		if(ridfld != null)
		{
			byte[] useKey;
            switch (keyMode) {
            case 1:
                long rid = ridfld.toLong();
                useKey = (rid / dcb.getLrecl().intValue() + "").getBytes();
                break;
            case 2:
                useKey = ridfld.toText().getBytes();
                break;
            case 0: default: // default is same as keyMode == 0
            	useKey = SubKey(ridfld, keylen, generic);
            	break;
            }
			cobolFile.deleteByKey(useKey, generic);
			CheckStatus(cobolFile);
			return 1;	
		} else {
			// Without a key, a false result returns 0 and the status is not checked.
			if (cobolFile.deleteByKey(null, generic)) {
				CheckStatus(cobolFile);
				return 1;
			} else {
				return 0;
			}
			
		}
	}
	
	/**
	 * Nothing to prepare; work is applied through begin, commit and rollback.
	 */
	public void prepare() throws TransactionException {
		
	}

	/**
	 * Transaction hooks act only on the shared handle; browse copies are not begun, committed or
	 * rolled back here.
	 */
	public void begin() throws TransactionException {
		if(null != cobolFile) {
			cobolFile.begin();
		}
		
	}
	
	public void abort() throws TransactionException {
		if(null != cobolFile) {
			cobolFile.rollback();
		}		
	}
	
	public void commit() throws TransactionException {
		if(null != cobolFile) {
			cobolFile.commit();
		}
	}

	public void rollback() throws TransactionException {
		if(null != cobolFile) {
			cobolFile.rollback();
		}
	
		
	}

	/**
	 * end commits and abend rolls back, the same as commit and abort.
	 */
	public void end() {
		if(null != cobolFile) {
			cobolFile.commit();
		}
		
	}

	public void abend() {
		if(null != cobolFile) {
			cobolFile.rollback();
		}		
	}

}
