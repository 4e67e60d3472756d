package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.exec.CobolException;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.relFile;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Implements access to relative files stored in relational (SQL) databases
 */
public class VDBRelativeFile extends relFile {
	VDB vdb = null;
	private VDBRelativeFile externalFile=null;
	
	public VDBRelativeFile() {
		vdb = new VDB("VDBRelativeFile");
	}
	/**
	 * The copy gets its own VDB built from the source, but it shares the source's external file
	 * and file references.
	 */
	public VDBRelativeFile( VDBRelativeFile cpy ) {
		this.vdb = new VDB( cpy.vdb );
		this.externalFile = cpy.externalFile;
		this.file = cpy.file;
	}
	@Override
	public VDBRelativeFile clone() {
		return new VDBRelativeFile( this );
	}
	/**
	 * Create a human-readable representation of this file.
	 * 
	 * @return Mostly for debugging.
	 */
	@Override
	public String toString() {
		try {
		    // This falls back to "\n" if the system property is absent.
		    String linesep = System.getProperty("line.separator");
		    if (linesep==null)
		    	linesep = "\n";
			StringBuffer result = new StringBuffer();
			result.append("VDBRelativeFile instance").append(linesep);
	    	result.append("PROTOCOL IS VDB (RRDS)"   ).append(linesep);
	    	result.append("ORGANIZATION IS RELATIVE" ).append(linesep);
	    				
			result.append(vdb.toString());
	    		
    		if (file!=null)
    	    	result.append("ASSIGN TO"+" \""+getFilename()+"\"" ).append(linesep);
	    	result.append((externalFile!=null?"":"NOT-")+"EXTERNAL"     ).append(linesep);
			return result.toString();
		} catch( RuntimeException t ) {
			return "NUMBERED FILE";
		}
	}
	
	/**
	 * Record a file declaration.
	 */
	@Override
	public synchronized relFile declare(boolean optional, Variable filenameVariable, int reserve, Variable fileStatus, int accessMode, Variable recordKey, int blockFrom, int blockTo, 
    		boolean isRecords, int recordFrom, int recordTo, Variable dependingOn, int newModes) {
		// newModes is ignored. This delegates to the overload without it.
		return declare(optional, filenameVariable, reserve, fileStatus, accessMode, recordKey, blockFrom, blockTo, isRecords, recordFrom, recordTo, dependingOn);
	} 

	/**
	 * Record a file declaration.
	 */
	@Override
	public synchronized relFile declare(boolean optional, Variable filenameVariable, int reserve, Variable fileStatus, int accessMode, Variable recordKey, int blockFrom, int blockTo, 
    		boolean isRecords, int recordFrom, int recordTo, Variable dependingOn) {
		// The filename variable is kept in vdb, while its current text becomes the ASSIGN name.
		this.vdb.filenameVariable = filenameVariable;
		String assignTo = filenameVariable.toString();
		return declare(optional, assignTo, reserve, fileStatus, accessMode, recordKey, blockFrom, blockTo, isRecords, recordFrom, recordTo, dependingOn);
	} 
	
	/**
	 * Record a file declaration.
	 */
	@Override
	public synchronized relFile declare(boolean optional, String assignTo, int reserve, Variable fileStatus, int accessMode, Variable recordKey, int blockFrom, int blockTo, 
    		boolean isRecords, int recordFrom, int recordTo, Variable dependingOn, int newModes) {
		return declare(optional, assignTo, reserve, fileStatus, accessMode, recordKey, blockFrom, blockTo, isRecords, recordFrom, recordTo, dependingOn);
	}
	@Override
	public synchronized relFile declare(boolean optional, String assignTo, int reserve, Variable fileStatus, int accessMode, Variable recordKey,
			int blockFrom, int blockTo, boolean isRecords, int recordFrom, int recordTo, Variable dependingOn) {
        if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer(": Assign To:"+assignTo);
		vdb.fileType = FILETYPE.RELATIVE;
		vdb.optional = optional ;
		// Only the first non-null ASSIGN name is kept. Later declare calls do not replace it.
		if (assignTo != null && vdb.assignTo == null)
			vdb.assignTo = aliasFilename( assignTo, true);
		
		vdb.fileStatus = fileStatus;
		// The status variable is stored both in vdb and in the relFile field, so status checks
		// through either path see the same variable.
		this.fileStatus = fileStatus;  // keep tied to relFile.fileStatus, too.
				
		// Access-mode codes are 1 for sequential, 2 for random and 4 for dynamic. Any other value
		// becomes UNKNOWN, and START rejects that.
		if(accessMode == 1)
			vdb.accessMode = ACCESSMODE.SEQUENTIAL;
		else if(accessMode == 2)
			vdb.accessMode = ACCESSMODE.RANDOM;
		else if(accessMode == 4)
			vdb.accessMode = ACCESSMODE.DYNAMIC;
		else
			vdb.accessMode = ACCESSMODE.UNKNOWN;
		


		// A relative file has exactly one key, the record number, held in column "rel" and never
		// duplicated.
		vdb.primaryKeyColumn = "rel";
		vdb.isKeyDuplicates[0] = false;
		
		vdb.blockFrom   = blockFrom;
		vdb.blockTo     = blockTo;
		vdb.isRecords   = isRecords;
		vdb.recordFrom  = recordFrom;
		vdb.recordTo    = recordTo;
		vdb.dependingOn = dependingOn;
		
		// A key variable of size 0 is treated as no key. A later READ without KEY then reads
		// sequentially, or fails in random mode.
		if( (recordKey != null) && (recordKey.getSize()>0) ) {
			vdb.keyArray[ 0 ] =  recordKey  ;
		} else
			vdb.keyArray[ 0 ] =  null  ;
		vdb.numberOfKeys = 1;
		vdb.keyNameArray[0] = "rel";
		
		return this;
	}
	public boolean forgottenEndDeclare = true;
	@Override
	public synchronized relFile endDeclare() {
		vdb.sortKeys();
		
		vdb.filteredFilename = vdb.getFilteredFilename();
		// If the file cannot be initialised, file is cleared, so toString omits ASSIGN. The status
		// variable, when present, receives -92.
		if (!vdb.initFile()) {
			file = null;
			if (vdb.fileStatus != null)
				vdb.fileStatus.move(-92);
		}
		return this;
	}
	
	/**
	 * @param fetchSize = this is the Global fetchSize that this file will SET when it is opened
	 */
	public void resetDefaultAndGlobalFetchSize(int fetchSize) {
		// The size given here is applied when the file is opened, as well as replacing the
		// default.
		vdb.resetDefaultAndGlobalFetchSize( fetchSize );
	}
	/**
	 * @return - If the file is in a good state, such that read/loop-ops are permitted.
	 */
	@Override
	public synchronized boolean isOK() {
		int priorErrorCode = vdb.getPriorError();
		// The file counts as usable when the prior status is between -9 and 9. Statuses of ±10 or
		// more in magnitude, such as -23, block read and loop operations.
		return (priorErrorCode > -10) && (priorErrorCode < 10);
	}
	/**
	 * @return - Is this file open or closed?
	 */
	@Override
	public synchronized boolean isOpen() {
		return !vdb.isOpen( OPENMODE.CLOSED );
	}

	public void executeSql(String sql) {
		vdb.execSQL(sql);
	}
	public void setConnection( Connection sqlConnection ) {
		String func = ".setConnection()";
    	if (LogSetup.IS_LOGGING) LogSetup.LOGGER.fine(VDB.PGM+".setConnection(): Setting existing "+VDB.toString(sqlConnection));
		this.vdb.conn = sqlConnection;
    	// A non-null connection is marked as supplied from outside. Passing null clears that mark.
    	this.vdb.ETPcontrolledConnection = sqlConnection != null ;
	}
	
	/**
	 * Tell vdb to swap linkage so it points to newer.
	 * @param older - previous variable
	 * @param newer - current variable
	 */
	public void swap(Variable older, Variable newer) {
		vdb.swap(older, newer);
	}
	
	@Override
	public synchronized boolean open(int mode) {
		// endDeclare runs on the first open only if it has not been done yet. The flag is cleared
		// only here, so an explicit endDeclare call elsewhere does not stop this one from running.
		if (forgottenEndDeclare) {
			forgottenEndDeclare = false;
			endDeclare();
		}
		String func = ".open()";
    	if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer(VDB.PGM+".open(): on ["+vdb.toDesc()+"].");
	    return vdb.open( mode );
	}
	@Override
	public synchronized boolean openTimeoutSeconds(int mode, Numeric timeout) {
		String func = ".openTimeoutSeconds()";
    	if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer(VDB.PGM+".openTimeoutSeconds(): on ["+vdb.toDesc()+"].");
	    return vdb.openTimeoutSeconds( mode, timeout );
	}
	@Override
	public synchronized boolean openTimeoutRetries(int mode, Numeric timeout) {
		String func = ".openTimeoutRetries()";
    	if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer(VDB.PGM+".openTimeoutRetries(): on ["+vdb.toDesc()+"].");
	    return vdb.openTimeoutRetries( mode, timeout );
	}
	@Override
	public synchronized boolean openTimeoutRetries(int mode) {
		String func = ".openTimeoutRetries()";
    	if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer(VDB.PGM+".openTimeoutRetries(): on ["+vdb.toDesc()+"].");
	    return vdb.openTimeoutRetries( mode );
	}
	/**
	 * Close this file.
	 * Same as close(int mode) but with mode = 0
	 * @return True if an error occured.
	 */
	@Override
	public synchronized boolean close() {
		return close(0);
	}
	/**
	 * Close this file.
	 * @param mode Controls what kind of closing is used
	 * @return True if an error occured.
	 */
	@Override
	public synchronized boolean close(int mode) {
		String func = ".close()";
    	if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer(VDB.PGM+".close(): on ["+vdb.toDesc()+"].");
	    return vdb.close( mode );
	}

	/**
	 * Delete this file.
	 * @return True if an error occured.
	 */
	@Override
	public boolean deleteFile() {
		String func = ".deleteFile()";
    	if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer(VDB.PGM+".deleteFile(): on ["+vdb.toDesc()+"].");
	    return vdb.deleteFile();
	}
	@Override
	public synchronized boolean start(String format, Variable nullKeyMap, int mode, int keyOffset) {
		return start( mode, keyOffset );
	}
	@Override
	public synchronized boolean start(String format, Variable nullKeyMap, int mode, Variable currentKey) {
		return start( mode, currentKey );
	}
	/**
	 * Position the file at currentKey for the following sequential reads.
	 * 
	 * @param mode Controls how the start position is chosen
	 * @return True if an error occured.
	 */
	@Override
	public synchronized boolean start(int mode, Variable currentKey){
		String func = ".start()";
    	if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer(VDB.PGM+".start(): on ["+vdb.toDesc()+"].");
		if ( (vdb != null) && (vdb.isOpen( OPENMODE.OPEN_INPUT ) || vdb.isOpen( OPENMODE.OPEN_IO ))
			) {
			if (vdb.accessMode == ACCESSMODE.SEQUENTIAL || vdb.accessMode == ACCESSMODE.DYNAMIC) {
				// Any cursor left by an earlier START or read is closed before positioning again,
				// so the new position does not mix with the old result set.
				end();		//force closing of existing result set
				int fileStatus = vdb.startNextPrev( currentKey, mode );
				// A status above -10 means the key was located. The first record is then fetched
				// so the next sequential read continues from it.
				if (fileStatus > -10) {
					vdb.isReadRandom=true;
					fileStatus = vdb.advanceAndRetrieveData( true );	// this positions it at the first record after start
					vdb.isReadRandom=false;
					// After positioning, any status other than 0 or -23 is reset to 0, so START
					// succeeds. A -23 is kept, and because -23 <= -10 START then reports failure.
					if (fileStatus != 0 && fileStatus != -23) {
						fileStatus = 0;
						vdb.setIOStatus( fileStatus );
					}
				}

				// As with the other operations, true means an error. Only a successful START marks
				// the file as browsing.
				boolean rc = fileStatus <= -10;
				if (!rc)
					vdb.browsing = true;
				return rc;
			} else {
				vdb.setIOStatus( -90 );
		    	VDB.Logit("file status="+ (vdb.fileStatus == null ? "ERROR_OTHER" : vdb.fileStatus.toText())+": ERROR! ACCESS MODE must be SEQUENTIAL or DYNAMIC.", ".start()");
		    	vdb.readState = READSTATE.ERROR;
				return true;
			}
		} else {
			vdb.setIOStatus( -47 );
			vdb.readState = READSTATE.ERROR;
			return true;
		}		
	}	

	@Override
	public synchronized boolean start(String format, Variable nullKeyMap, int mode) {
		return start( mode );
	}
	@Override
	public synchronized boolean start(String format, Variable nullKeyMap, Variable currentKey) {
		return start( currentKey );
	}
	/**
	 * Any throwable from START is reported as a runtime error and returned as failure.
	 */
	@Override
	public synchronized boolean start(Variable currentKey) {
		try {
			// With no mode given, mode 0 is used.
			return start( 0, currentKey );
		} catch (Throwable t) {
			CobolException.runtimeError("Error in indexed file START.", t);
			return true;
		}
	}
	public synchronized boolean end() {
		String func = ".end()";
    	if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer(VDB.PGM+".end(): on ["+vdb.toDesc()+"].");
		if ( (vdb != null) && (vdb.isOpen( OPENMODE.OPEN_INPUT ) || vdb.isOpen( OPENMODE.OPEN_IO ))
				) {
			vdb.browsing = false;
			vdb.closeResultSet();
			return false;
		} else {
			vdb.setIOStatus( -47 );
			vdb.readState = READSTATE.ERROR;
			return true;
		}		
	}
	/**
	 * Read a record from a file by a key.
	 * @param format
	 * @param nullKeyMap
	 * @param nullMap
	 * @param intoVar Record to be read into
	 * @param keyIs
	 * @param mode Where to read from, by how much, which lock
	 * @param timeout to enable and how long
	 * @return True if an error occured
	 */
	@Override
	public synchronized boolean read(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar, Variable keyIs, int mode, Numeric timeout) {
		return read( intoVar, keyIs, mode, timeout);
	}
	private boolean read(Variable intoVar, Variable keyIs, int mode, Numeric timeout) {
		String func = ".read()";
    	if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer(VDB.PGM+".read(): on ["+vdb.toDesc()+"].");
		if ( (vdb != null) && (vdb.isOpen( OPENMODE.OPEN_INPUT ) || vdb.isOpen( OPENMODE.OPEN_IO ))
				) {	// note READ is legal even on a sequential file if opened for I-O.
			int fileStatus = 0;

			//see if RandomReadOrSequentialNext
			if (keyIs == null) {
				// Random access cannot read without a key. Sequential and dynamic access fall
				// through to READ NEXT.
				if (this.vdb.accessMode == ACCESSMODE.RANDOM) {
					vdb.readState = READSTATE.ERROR;
					vdb.setIOStatus( -47 );
					VDB.LogAndThrowException(VDB.PGM+".read(): READ KEY required for Random Access mode.", false);
					return true;
				} else {
					//Access mode is SEQUENTIAL or DYNAMIC, so will do same as read next:
					return readNext( intoVar, mode, null);
				}
			} else {
				//Random Read by key
				vdb.readMode = mode >> 8;
				mode = mode & 0x00FF;		// clear all but low-order byte where we store the lock type
				
				if (mode == 2097152) {
					mode = 0;
				} else
					mode = 0;	// ignore all other lock modes

				fileStatus = vdb.startNextPrev( keyIs, mode );
				if (fileStatus > -10) {
					vdb.isReadRandom=true;
					fileStatus = vdb.advanceAndRetrieveData( true );
					vdb.isReadRandom=false;
				}

				if (fileStatus <= -10) {
					return true;
				} else {
					vdb.updateIntoVarAndLen( intoVar );
					vdb.updateDeclaredKeys( keyIs );
					vdb.readState = READSTATE.READRAND;
					//NOW IF THIS WAS A RANDOM READ THAT ASSUMED LOOP BROWSING, WE MUST CLOSE THE RESULT SET RIGHT HERE AND NOW
					if (this.vdb.readMode != 3 && !vdb.browsing) {
						this.vdb.closeResultSet();
					}
					return false;
				}
			}
		} else {
			vdb.setIOStatus( -47 );
			vdb.readState = READSTATE.ERROR;
			return true;
		}
	}
	
	@Override
	public synchronized boolean read(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar, int mode, Numeric timeout) {
		// In sequential access, a plain READ behaves as READ NEXT. Otherwise it reads by the
		// declared key.
		if( (vdb.accessMode == ACCESSMODE.SEQUENTIAL)) {
			return readNext( intoVar, mode, timeout );
		} else
			return read(intoVar, mode, timeout);		
	}
	
	/*
	 * If the access mode is “Sequential”, then READ works like READ NEXT. 
	 * If the access mode is “Random”, then READ works like READ KEY. 
	 * If the access mode is “Dynamic”, then either format can be specified.
	 */
	@Override
	public synchronized boolean read(Variable intoVar, int mode, Numeric timeout) {
		// This uses the key recorded by declare, which may be null and then leads to a sequential
		// read.
		Variable key = vdb.keyArray[0];
		return read(intoVar, key, mode, timeout);		
	}
	@Override
	public synchronized boolean read(Variable intoVar) {
		return read( intoVar, 0, null);
	}
	
	/**
	 * Read the next record in sequence from an open file.
	 * @param format
	 * @param nullKeyMap
	 * @param nullMap
	 * @param intoVar
	 * @param mode
	 * @param timeout
	 * @return True if an error occured.
	 */
	@Override
	public synchronized boolean readNext(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar, int mode, Numeric timeout) {
		return readNext(  intoVar, mode, timeout );		
	}
	@Override
	public synchronized boolean readNext( Variable intoVar, int mode, Numeric timeout) {
		String func = ".readNext()";
    	if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer(VDB.PGM+".readNext(): on ["+vdb.toDesc()+"].");
		if ( (vdb != null) && (vdb.isOpen( OPENMODE.OPEN_INPUT ) || vdb.isOpen( OPENMODE.OPEN_IO ))
				) {
			// This uses the same packing as read: read mode in the high bits, lock type in the low
			// byte.
			vdb.readMode = mode >> 8;
			mode = mode & 0x00FF;		// clear all but low-order byte where we store the lock type

			vdb.browsing = true;

			if (mode == 2097152) {
				mode = 0;
			}

			// true moves forward through the result set.
			int fileStatus = vdb.advanceAndRetrieveData( true );
			if (fileStatus <= -10) {
				return true;
			} else {
				/*** got the data ****/
				vdb.updateIntoVarAndLen( intoVar);
				// null tells vdb the declared keys come from the fetched row rather than from a
				// supplied key.
				vdb.updateDeclaredKeys( null );
				// Read mode 3 always keeps the result set open.
				if( this.vdb.readMode != 3 ) {
					if (!vdb.browsing) {
						this.vdb.closeResultSet();		// close resultset if not browsing
					} 
				}
				return false;
			}
		} else {
			vdb.setIOStatus( -47 );
			vdb.readState = READSTATE.ERROR;
			VDB.Logit("file status="+ (vdb.fileStatus == null ? "ERROR_LOGIC_READ_NOT_INPUT" : vdb.fileStatus.toText())+"ERROR! READ NEXT requires file be OPENed as INPUT or IO.", ".readNext()");
			return true;
		}
		
	}
	@Override
	public synchronized boolean readNext(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar){
		return readNext( intoVar );		
	}
	@Override
	public synchronized boolean readNext( Variable intoVar){
		return readNext( intoVar, 0, null);		
	}

	/**
	 * Read the previous record in sequence.
	 * @param format
	 * @param nullKeyMap
	 * @param nullMap
	 * @param intoVar - where to put the record
	 * @param mode 
	 * @param timeout 
	 * @return boolean - whether the operation failed
	 */
	@Override
	public synchronized boolean readPrevious(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar, int mode, Numeric timeout){
		return readPrevious( intoVar, mode, timeout );		
	}
	/**
	 * Read the previous record in sequence.
	 * @param format
	 * @param nullKeyMap
	 * @param nullMap
	 * @param intoVar - where to put the record
	 * @return boolean - whether the operation failed
	 */
	@Override
	public synchronized boolean readPrevious(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar){
		return readPrevious( intoVar );		
	}
	@Override
	public synchronized boolean readPrevious(Variable intoVar){
		return readPrevious( intoVar, 0, null);		
	}
	/**
	 * Read the previous record in sequence.
	 * @param intoVar - where to put the record
	 * @param mode - the read mode
	 * @param timeout - the timeout, ignored
	 * @return boolean - whether the operation failed
	 */
	@Override
	public synchronized boolean readPrevious( Variable intoVar, int mode, Numeric timeout) {
		String func = ".readPrevious()";
    	if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer(VDB.PGM+".readPrevious(): on ["+vdb.toDesc()+"].");
		
		if ( (vdb != null) && (vdb.isOpen( OPENMODE.OPEN_INPUT ) || vdb.isOpen( OPENMODE.OPEN_IO ))
			) {
			vdb.readMode = mode >> 8;
			mode = mode & 0x00FF;		// clear all but low-order byte where we store the lock type

			vdb.browsing = true;

			if (mode == 2097152) {
				mode = 0;
			}

			// false moves backward through the result set.
			int fileStatus = vdb.advanceAndRetrieveData( false );
			if (fileStatus <= -10) {
				return true;
			} else {
				/*** got the data ****/
				vdb.updateIntoVarAndLen( intoVar );
				vdb.updateDeclaredKeys( null );
				if( this.vdb.readMode != 3 ) {
					if (!vdb.browsing) {
						this.vdb.closeResultSet();		// close resultset if not browsing
					} 
				}
				return false;
			}
		} else {
			vdb.setIOStatus( -47 );
			vdb.readState = READSTATE.ERROR;
			VDB.Logit("file status="+ (vdb.fileStatus == null ? "ERROR_LOGIC_READ_NOT_INPUT" : vdb.fileStatus.toText())+"ERROR! READ NEXT requires file be OPENed as INPUT or IO.", ".readPrevious()");
			return true;
			}
		
	}

	/**
	 * Write a new record into the VDB.
	 * @param format
	 * @param nullKeyMap
	 * @param nullMap
	 * @param fromVar a variable containing the record to be written
	 * @param mode
	 * @param timeout
	 * @return True if an error occured.
	 */ 
	@Override
	public boolean write(String format, Variable nullKeyMap, Variable nullMap, Variable fromVar, int mode, Numeric timeout){
		return write( fromVar );
	}
	@Override
	public boolean write( Variable fromVar, int mode, Numeric timeout){
		return write( fromVar );
	}
	/**
	 * Write a new record into the VDB.
	 * @param format
	 * @param nullKeyMap
	 * @param nullMap
	 * @param fromVar
	 * @return True if an error occured.
	 */ 
	@Override
	public synchronized boolean write(String format, Variable nullKeyMap, Variable nullMap, Variable fromVar) {
		return write( fromVar );
	}
	@Override
	public synchronized boolean write(Variable fromVar) {
		String func = VDB.PGM+".write()";
    	if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer(VDB.PGM+func+": on ["+vdb.toDesc()+"].");
		if ( (vdb != null) && (vdb.isOpen( OPENMODE.OPEN_OUTPUT ) || vdb.isOpen( OPENMODE.OPEN_IO ))
			) {
			// WRITE needs the file open for OUTPUT or I-O. The insert result is returned, with
			// true meaning an error.
			return vdb.insert( fromVar);
		} else {
			vdb.setIOStatus( -48 );
			return true;
		}		
	}
	/**
	 * Rewrite the current record into the VDB.
	 * @param format
	 * @param nullKeyMap
	 * @param nullMap
	 * @param fromVar
	 * @param mode
	 * @param timeout
	 * @return True if an error occured.
	 */ 
	@Override
	public boolean rewrite(String format, Variable nullKeyMap, Variable nullMap, Variable fromVar, int mode, Numeric timeout){
		if(LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("mode="+mode+".");
		return rewrite( fromVar );
	}
	@Override
	public synchronized boolean rewrite(String format, Variable nullKeyMap, Variable nullMap, Variable fromVar) {
		return rewrite( fromVar );
	}
	@Override
	public boolean rewrite( Variable fromVar) {
		String func = ".rewrite()";
    	if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer(VDB.PGM+".rewrite(): on ["+vdb.toDesc()+"].");
		// REWRITE needs I-O mode, while DELETE below also accepts OUTPUT.
		if ( (vdb!= null) && vdb.isOpen( OPENMODE.OPEN_IO) ) {
			return vdb.update( fromVar );
		} else {
			vdb.setIOStatus( -49 );
			return true;
		}		
	}
	@Override
	public boolean delete(String format, Variable nullKeyMap, int mode, Numeric timeout){
		return delete( mode, timeout );
	}
	@Override
	public synchronized boolean delete(String format, Variable nullKeyMap) {
		return delete();
	}
	/** 
	 * Delete the current record in the VDB.
	 * @return True if an error occured.
	 */
	@Override
	public synchronized boolean delete() {
		String func = ".delete()";
    	if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer(VDB.PGM+".delete(): on ["+vdb.toDesc()+"].");
		if ( (vdb != null) && (vdb.isOpen( OPENMODE.OPEN_OUTPUT ) || vdb.isOpen( OPENMODE.OPEN_IO )) ) {
			return vdb.delete();
		} else {
			vdb.setIOStatus( -49 );
	    	VDB.Logit("file status="+ (vdb.fileStatus == null ? "ERROR_LOGIC_DELETE_NOT_I_O" : vdb.fileStatus.toText())+". Record cannot be deleted. File must be OPENed for I-O.", ".delete()");
			return true;
		}		
	}
	@Override
	public synchronized boolean useException() {
		int priorErrorCode = vdb.getPriorError();
		// The sign of the prior status is ignored. Both -23 and 23 select the exception path,
		// while ±9 does not.
		if (priorErrorCode < 0)
			priorErrorCode = -priorErrorCode;
		return (priorErrorCode >= 10);
	}
	@Override
	public synchronized int useException(int specific, int input, int output, int io, int extend) {
		if( useException() ) {
			// A non-negative specific value overrides the per-mode choices. Otherwise the first
			// matching open mode is picked in the order input, output, I-O, extend. -1 means no
			// handler applies.
			if (specific >= 0)
				return specific;
			else if (isInput())
				return input;
			else if (isOutput())
				return output;
			else if (isIO())
				return io;
			else if (isExtend())
				return extend;
			else
				return -1;
		} else
			return -1;
	}
	@Override
	public synchronized boolean useAtEnd() {
		int priorErrorCode = vdb.getPriorError();
		// Only ±10 and ±14 count as the at-end condition. Every other status is left to the
		// exception path.
		return (priorErrorCode == -10) || (priorErrorCode == 10) || (priorErrorCode == 14) || (priorErrorCode == -14);
	}
	@Override
	public synchronized int useAtEnd(int specific, int input, int output, int io, int extend) {
		if( useAtEnd() ) {
			if (specific >= 0)
				return specific;
			else if (isInput())
				return input;
			else if (isOutput())
				return output;
			else if (isIO())
				return io;
			else if (isExtend())
				return extend;
			else
				return -1;
		} else
			return -1;
	}
	@Override
	public synchronized int useAtEnd(int specific) {
		// A negative specific value means no handler, even when at-end is true.
		if( useAtEnd() && specific >= 0 ) {
			return specific;
		} else
			return -1;
	}
	@Override
	public synchronized Numeric getLinageCounter() {
		// A relative file has no page structure, so the linage counter is always 1.
		return new Numeric(1);
	}
	@Override
	public Object getObject() {
		// There is no underlying object to expose.
		return null;
	}
	@Override
	public relFile setPassword(Variable identifier) {
		// Passwords have no effect on this file.
		return this;
	}
	
	/** Whether the connection has auto-commit turned off.
	 */
	public boolean supportsTransactions() {
		if (vdb.conn!=null) {
			try {
				// The connection counts as transactional only when auto-commit is off. Any SQL
				// error reading the setting is reported as false.
				return !vdb.conn.getAutoCommit();
			} catch (SQLException e) {
				return false;
			}
		} else
			return false;
	}
}
