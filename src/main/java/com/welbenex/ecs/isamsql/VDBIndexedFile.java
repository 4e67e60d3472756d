/*
 * Implements the COBOL indexed-file contract of idxFile by forwarding almost every call to a
 * private VDB object that holds both the file definition and its runtime cursor and status. The
 * declare overloads all funnel into the String-assignTo variant, which fills the VDB's definition
 * fields. After that, alternateKey appends keys and endDeclare sorts them and initialises the VDB,
 * so calls must follow declare, alternateKey, endDeclare. At run time, open, start, read, write,
 * rewrite and delete first check the VDB open mode. On a failed check they set an IO status and
 * return true, and the read paths return false on success. The optional file delegate, taken from
 * an external file, handles transactions, init and the marker offset when present, and most public
 * methods synchronize on this instance.
 */
package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.exec.CobolException;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.VariableList;
import com.welbenex.ecs.exec.idxFile;

import java.sql.Connection;

/** Indexed file backed by VDB. */
public class VDBIndexedFile extends idxFile  
{
    /**
     * Owns the definition, key arrays, open mode, browse state and prior status for this file, and
     * every runtime operation reads or changes it.
     */
    private VDB vdb = null;
    /**
     * Set only by settingExternalFile, when the context returns another VDBIndexedFile, and used
     * here to print EXTERNAL versus NOT-EXTERNAL.
     */
    private VDBIndexedFile externalFile = null;
    /**
     * Delegate shared from the external file; when non-null it handles transactions, init, the
     * marker key offset and the ASSIGN line of toString, and endDeclare sets it to null when VDB
     * initialisation fails.
     */
    private idxFile file = null;
    
    public VDBIndexedFile()
    {
        // The label string is handed to the VDB constructor; all other definition fields are
        // filled later by declare.
        vdb = new VDB("VDBIndexedFile");
    }
    
	/** Copy another object. 
	 * The VDB is copied; the external file and file are shared.
	 */
	public VDBIndexedFile(VDBIndexedFile cpy)
	{
        vdb = new VDB(cpy.vdb);
        // Sharing these references means a begin or commit on either copy reaches the same
        // delegate file.
        externalFile = cpy.externalFile;
        file = cpy.file;
	}

	/** Clone this object. */
	@Override
	public VDBIndexedFile clone()
	{
		// Goes through the copy constructor, so the clone gets its own VDB built from this one
		// rather than the same VDB reference.
		return new VDBIndexedFile(this);
	}

	/** Return a complete summary of this File definition. */
	@Override
	public String toString()
	{
	    // Any RuntimeException raised while building the summary, for example from toDesc or
	    // getFilename, makes the method fall back to the fixed short text.
	    try
	    {
    		String linesep = System.getProperty("line.separator");
    		// Falls back to a newline when the line.separator property is not set.
    		if (linesep==null) linesep = "\n";
    		StringBuffer result = new StringBuffer();
    		result.append("VDBIndexedFile instance").append(linesep);
    		result.append("PROTOCOL IS VDB (KSDS)").append(linesep);
    		result.append("ORGANIZATION IS INDEXED").append(linesep);
    		result.append(vdb.toDesc()).append(linesep);
    		// The ASSIGN TO line appears only when a delegate file exists, because getFilename is
    		// reached only then.
    		if (file != null)
    		    result.append("ASSIGN TO ").append("\"").append(getFilename()).append("\"").append(linesep);
    		// Prints EXTERNAL when settingExternalFile has linked another object, otherwise
    		// NOT-EXTERNAL.
    		result.append(externalFile != null ? "" : "NOT-").append("EXTERNAL").append(linesep);
    		return result.toString();
	    }
	    catch(RuntimeException t) { return "INDEXED FILE"; }
	}
	
	
	/**
	 * Returns -1 when there is no delegate file, otherwise whatever the delegate reports.
	 */
	@Override
	public synchronized int getFileMarkerKeyOffset()
	{
	    if (file == null) return -1;
	    return file.getFileMarkerKeyOffset();
	}
	
	/** Set the IDX format. */
	@Override
	public idxFile setIdxFormat(int format)
	{
	    // Only the VDB stores the format; returning this lets the call be chained into a
	    // declaration sequence.
	    vdb.idxFormat = format;
	    return this;
	}

    /////////////////////////////////////////////////////////////////////////////////////
    // DEFINITION
    /////////////////////////////////////////////////////////////////////////////////////

	@Override
    public synchronized idxFile declare(boolean optional, 
            Variable filenameVariable, int reserve, 
            Variable fileStatus, int accessMode,
            Variable recordKey, 
            int blockFrom, int blockTo, boolean isRecords, int recordFrom, int recordTo, 
            Variable dependingOn, int newModes)
    {
	    // The newModes argument is dropped; the call continues through the Variable overload,
	    // which then reaches the String overload.
	    return this.declare(optional, filenameVariable, reserve, fileStatus, accessMode, recordKey, blockFrom, blockTo, isRecords, recordFrom, recordTo, dependingOn);
    }

	@Override
    public synchronized idxFile declare(boolean optional, 
            Variable filenameVariable, int reserve, 
            Variable fileStatus, int accessMode,
            Variable recordKey, 
            int blockFrom, int blockTo, boolean isRecords, int recordFrom, int recordTo, 
            Variable dependingOn)
{
        // "filename" => alias for ASSIGN TO "file-name"
        vdb.filenameVariable   = filenameVariable;
        // The variable's current text becomes the ASSIGN TO name, and the variable itself is kept
        // on the VDB as filenameVariable.
        String assignTo = filenameVariable.toString();
        return this.declare(optional, assignTo, reserve, fileStatus, accessMode, recordKey, blockFrom, blockTo, isRecords, recordFrom, recordTo, dependingOn);
}

	@Override
    public synchronized idxFile declare(boolean optional, 
            String assignTo, int reserve, 
            Variable fileStatus, int accessMode,
            Variable recordKey,
            int blockFrom, int blockTo, boolean isRecords, int recordFrom, int recordTo, 
            Variable dependingOn, int newModes)
    {
	    // As with the other newModes overload, newModes is ignored and the call goes to the main
	    // declare.
	    return this.declare(optional, assignTo, reserve, fileStatus, accessMode, recordKey, blockFrom, blockTo, isRecords, recordFrom, recordTo, dependingOn);
    }

	
	@Override
    public synchronized idxFile declare(boolean optional, 
            String assignTo, int reserve, 
            Variable fileStatus, int accessMode,
            Variable recordKey,
            int blockFrom, int blockTo, boolean isRecords, int recordFrom, int recordTo, 
            Variable dependingOn)
	{
	    // Every declare overload ends here; it records organization, optional flag, name, status
	    // variable, access mode, keys and record sizes on the VDB. Access mode codes map 1 to
	    // SEQUENTIAL, 2 to RANDOM and 4 to DYNAMIC, and any other code, such as 0 or 3, becomes
	    // UNKNOWN, which later makes start fail. It returns this so alternateKey and endDeclare
	    // can follow.
	    String func = ".declare()";
        if (LogSetup.IS_LOGGING)
           LogSetup.LOGGER.finer(VDB.PGM+func+": Assign To "+assignTo+". ");
        else if (VDB.LOGVDB) System.out.println(VDB.PGM+func+": Assign To "+assignTo+". ");
        // File Organization;
        vdb.fileType           = FILETYPE.INDEXED;       // select file type
        // File Characteristics;
        vdb.optional           = optional;        // file isn't required to exist
        // Assign;
        if (assignTo != null && 
                (vdb.assignTo==null||this.assignTo==null))
        {
            // The alias is applied only if either the VDB or this object still has no name, so a
            // repeated declare after both are set keeps the first name; both fields always receive
            // the same aliased value.
            this.assignTo = vdb.assignTo = aliasFilename(assignTo,true);
        }

        // File Status;
        vdb.fileStatus         = fileStatus;           // This is the file status variable, that we will fill in.
        // Access Mode;
        if (accessMode==1) vdb.accessMode = ACCESSMODE.SEQUENTIAL;
        else if (accessMode==2) vdb.accessMode = ACCESSMODE.RANDOM;
        else if (accessMode==4) vdb.accessMode = ACCESSMODE.DYNAMIC;
        else vdb.accessMode = ACCESSMODE.UNKNOWN;
        
        // RECORD KEY is _______;
        vdb.primaryKeyColumn = vdb.getIdxName(recordKey);
        // Key slot 0 is the primary key and is always marked as not allowing duplicates; alternate
        // keys set their own flag in alternateKey.
        vdb.isKeyDuplicates[0] = false;
        // Record Size, Multi-Blocked, Block Size, Multi-Records per Block;
        //      #records  to _______
        //      #characters to _______ (block size) 
        vdb.blockFrom          = blockFrom; // from
        // Block bounds are stored unchanged, with no check that blockFrom is at most blockTo.
        vdb.blockTo            = blockTo; // to
        // Records in file;
        //      Characters 
        vdb.isRecords          = isRecords; // Records == true, characters == false
        vdb.recordFrom         = recordFrom; // from
        vdb.recordTo           = recordTo; // to
        // Depending on ______
        vdb.dependingOn        = dependingOn;
        
        // dependingOn is also kept on this object's inherited field, not only on the VDB.
        this.dependingOn  = dependingOn;
        // A key counts when it is a VariableList or a non-null variable with positive size.
        // Otherwise numberOfKeys becomes 0, and the first alternateKey call then fills slot 0 and
        // sets that slot's duplicate flag itself.
        if ((recordKey instanceof VariableList) || ((recordKey != null) && (recordKey.getSize() > 0)))
        { // Populate the keyArray and parallel keyNameArray variable arrays.
            // Slot 0 is the key of reference used by read(into, lock, time) when no key is given.
            vdb.keyArray[0] = recordKey;
            vdb.numberOfKeys = 1;
            vdb.keyNameArray[0] = vdb.getIdxName(recordKey);
        }
        else vdb.numberOfKeys = 0;
	    
        return this;
    }

    @Override
    public synchronized idxFile alternateKey(Variable alternateKey, int duplicates)
    {
        // Appends at index numberOfKeys: after a primary key the count is 1, so the first
        // alternate goes to slot 1 and the count becomes 2.
        vdb.keyArray[vdb.numberOfKeys] = alternateKey;
        vdb.keyNameArray[vdb.numberOfKeys] = vdb.getIdxName(alternateKey);
        // Duplicates are allowed only when the argument is exactly 0x200; any other value,
        // including 0, marks the key unique.
        vdb.isKeyDuplicates[vdb.numberOfKeys] = duplicates == 0x200;
        vdb.numberOfKeys++;  // A KEY has been added.
        return this;
    }

    @Override
    public synchronized idxFile endDeclare()
    { // Sort the keys and initialize the file.
        // Keys are sorted before the filtered filename is derived and the file initialised, so
        // alternateKey calls must all come before endDeclare.
        vdb.sortKeys();
        vdb.filteredFilename = vdb.getFilteredFilename();
        // On failure the delegate is cleared, and status -92 is stored only if a status variable
        // was declared; this object is returned either way, so callers see the failure only
        // through the status.
        if (!vdb.initFile())
        { // We have a fatal problem
            file = null;
            if (vdb.fileStatus != null)
            {
                warning("VDBIndexedFile.endDeclare","VDB not supported in this version");
                vdb.fileStatus.move(-92);
            }
        }
        return this;
    }
    
    /** 
     * Reset the default and global fetch size for IO-heavy operations.
     * @param fetchSize how many records to grab in a fetch call.
     */
    public void resetDefaultAndGlobalFetchSize(int fetchSize)
    { vdb.resetDefaultAndGlobalFetchSize(fetchSize); }

	/** Return true if the file is in the OK state. */
	@Override
    public synchronized boolean isOK()
	{ 
        // OK means the prior code lies strictly between -10 and 10: 0 or 2 pass, while -10 (end of
        // file) or -23 fail.
        int priorErrorCode = vdb.getPriorError();
	    return (priorErrorCode>-10 && priorErrorCode<10); 
	}

	/** Return true if the file is open. */

	@Override
    public synchronized boolean isOpen()
    {
    	// This is "NOT CLOSED".
        return(!vdb.isOpen(OPENMODE.CLOSED));
    }
    
    /** Swap two key variables. */ 
    public void swap(Variable older, Variable newer) 
    { vdb.swap(older, newer); }

    //////////////////////////////////////////////////////////////////////////////////////
    // TRANSLATION
    /** Execute an SQL statement through the VDB. */
	public void executeSql(String sql)
	{ vdb.execSQL(sql); }

    /** Connect to VDB, and allow resources to be shared by accepting an existing connection.
     * Args:  java.sql.Connection object. */
	public void setConnection(Connection sqlConnection)
	{ 
        String func = ".setConnection()";
        if (LogSetup.IS_LOGGING)
           LogSetup.LOGGER.fine(VDB.PGM+func+": Setting existing "+VDB.toString(sqlConnection));
        else if (VDB.LOGVDB) System.out.println(VDB.PGM+func+": Setting existing "+VDB.toString(sqlConnection));
        // The supplied connection replaces the VDB's own, and ETPcontrolledConnection records
        // whether one was given, so passing null clears the flag.
        vdb.conn = sqlConnection; 
        vdb.ETPcontrolledConnection = sqlConnection != null;
	}

    /** Set the AIX or PATH name, without a "VDB:" prefix or ".idx" suffix, 
     * in lower case with '.' replaced by '_'.
     */
	public void setAixOrPathName(String aixOrPathName)
	{ 
        // Worked example: "VDB:Cust.Master.idx" loses the prefix to give "Cust.Master.idx", then
        // the suffix to give "Cust.Master". The dots then become underscores to give
        // "Cust_Master", and lower-casing gives "cust_master". Only the exact prefixes "VDB:" and
        // "vdb:" are stripped.
        String func = ".setAixPathName()";
        if (LogSetup.IS_LOGGING)
           LogSetup.LOGGER.fine(VDB.PGM+func+": Setting AIX or PATH name "+aixOrPathName);
        else if (VDB.LOGVDB) System.out.println(VDB.PGM+func+": Setting AIX or PATH name "+aixOrPathName);
        if (aixOrPathName.startsWith("VDB:") || aixOrPathName.startsWith("vdb:"))
            aixOrPathName = aixOrPathName.substring(4);
        if (aixOrPathName.endsWith(".idx"))
            aixOrPathName = aixOrPathName.substring(0, aixOrPathName.length()-4);
        else if (aixOrPathName.startsWith(".idx"))
            aixOrPathName = aixOrPathName.substring(aixOrPathName.length()-4);
        // For VDB, replace any '.' with '_'
        if (aixOrPathName.indexOf('.') >= 0)
            aixOrPathName = aixOrPathName.replace('.', '_');
        // The stored name is always lower case, whatever case was passed in.
        vdb.aixOrPathName = aixOrPathName.toLowerCase();
	}

    /////////////////////////////////////////////////////////////////////////////////////
    // OPERATION
    // Open the file at runtime
    /** Open the file. */
	@Override
    public synchronized boolean open(int mode) throws RuntimeException
	{
        String func = ".open()";
        if (LogSetup.IS_LOGGING)
               LogSetup.LOGGER.finer(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
        else if (VDB.LOGVDB) System.out.println(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
        // Opening is left entirely to the VDB, which records the open mode that later operations
        // check.
        return vdb.open(mode);
	}
	@Override
    public synchronized boolean openTimeoutSeconds(int mode, Numeric timeout)
	{
        String func = ".openTimeoutSeconds()";
        if (LogSetup.IS_LOGGING)
               LogSetup.LOGGER.finer(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
        else if (VDB.LOGVDB) System.out.println(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
       // Same as open, but the VDB applies the given timeout in seconds.
       return vdb.openTimeoutSeconds(mode, timeout);
	}
	/** Open the file and handle a timeout. */
	@Override
    public synchronized boolean openTimeoutRetries(int mode, Numeric timeout)
	{
        String func = ".openTimeoutRetries()";
        if (LogSetup.IS_LOGGING)
               LogSetup.LOGGER.finer(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
        else if (VDB.LOGVDB) System.out.println(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
       // The timeout is passed on to the VDB, which handles the retries.
       return vdb.openTimeoutRetries(mode, timeout);
	}
    /** Open the file with retries. */
	@Override
    public synchronized boolean openTimeoutRetries(int mode)
	{
        String func = ".openTimeoutRetries()";
        if (LogSetup.IS_LOGGING)
           LogSetup.LOGGER.finer(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
        else if (VDB.LOGVDB) System.out.println(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
       // Retries use the VDB's own timeout, since no timeout is passed.
       return vdb.openTimeoutRetries(mode);
	}

    /** Close the file. */
	@Override
    public synchronized boolean close() { return close(0); }

    /** Close the file with the given mode. */
	@Override
    public synchronized boolean close(int mode)
	{
        String func = ".openTimeoutRetries()";
        if (LogSetup.IS_LOGGING)
               LogSetup.LOGGER.finer(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
        else if (VDB.LOGVDB) System.out.println(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
        // close() reaches here with mode 0, and the VDB decides what each mode means.
        return vdb.close(mode);
	}
	
    @Override
    public boolean deleteFile()
    {
        String func = ".deleteFile()";
        if (LogSetup.IS_LOGGING)
               LogSetup.LOGGER.finer(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
        else if (VDB.LOGVDB) System.out.println(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
        // Unlike most operations this method is not synchronized, and it makes no open-mode check
        // before asking the VDB to remove the file.
        return vdb.deleteFile();
    }
	

    /////////////////////////////////////////////////////////////////////////////////////
    // OPERATION
    // Move the VDB to a new place in the file.
    /////////////////////////////////////////////////////////////////////////////////////
	@Override
    public synchronized boolean start(String format, Variable nullKeyMap, 
            int mode,        int keyOffset,
            byte [] replacementData)
	{ return start(mode, keyOffset, replacementData); }

	/**
	 * format and nullKeyMap are ignored; positioning uses the inherited keyOffset form.
	 */
	@Override
    public synchronized boolean start(String format, Variable nullKeyMap, 
            int mode,        int keyOffset)
	{ return start(mode, keyOffset); }
	
	/** Start/Position the File pointer using 2 variables. */
	@Override
    public synchronized boolean start(String format, Variable nullKeyMap, 
            int mode,        Variable currentKey)
	{ return start(mode, currentKey); }
	
	/** Start/Position the File pointer using 2 variables. */
	@Override
    public synchronized boolean start(int mode,        Variable currentKey)
	{
        // Positions the browse cursor on currentKey using the given mode, and prefetches one row
        // to check that the position exists.
        String func = ".start()";
        if (LogSetup.IS_LOGGING)
            LogSetup.LOGGER.finer(VDB.PGM+func+": on ["+vdb.toDesc()+"].");
        else if (VDB.LOGVDB) System.out.println(VDB.PGM+func+": on ["+vdb.toDesc()+"].");
        // START is refused in RANDOM or UNKNOWN access mode: status -90 is set, the read state
        // becomes ERROR, and true signals the failure.
        if (vdb.accessMode != ACCESSMODE.SEQUENTIAL && vdb.accessMode != ACCESSMODE.DYNAMIC)
        { // Cannot do Start unless file is in SEQUENTIAL or DYNAMIC file access mode.
            setIOStatus(-90);
            vdb.readState = READSTATE.ERROR;
            VDB.Logit("file status="+(vdb.fileStatus==null?"ERROR_OTHER":vdb.fileStatus.toText())+" ERROR! ACCESS MODE must be SEQUENTIAL or DYNAMIC.",".start()");
            return true;
        }
        // Closes any earlier result set and clears browsing before repositioning; its return value
        // is not checked here.
        end(); // Reset any prior browse state.
        
        // Statuses above -10 mean the positioning succeeded and a fetch can follow.
        int fileStatus = vdb.startNextPrev(currentKey,mode);
        if (fileStatus > -10)
        {
            // isReadRandom is true only around this single fetch and is cleared straight after, so
            // later sequential reads see it false.
            vdb.isReadRandom = true;
            fileStatus = vdb.advanceAndRetrieveData(true);
            vdb.isReadRandom = false;
            // Any fetch status other than 0 or -23 is replaced by 0 and stored. For example -10
            // becomes 0, so start reports success, while -23 is kept and, being at most -10, makes
            // start return true.
            if (fileStatus != 0 && fileStatus != -23)
            { // Reset to success.
                fileStatus = 0;
                vdb.setIOStatus(fileStatus);
            }
        }
        // true means START failed; on success browsing is set so the next readNext carries on from
        // this cursor.
        boolean rc = fileStatus <= -10;
        if (!rc)
        {
            vdb.browsing = true;  // Setup the VDB object for the next read-sequential
        }
        return rc;
	}
	
    /**
     * Returns true with status -47 when the file is not open for INPUT or I-O. Otherwise it clears
     * browsing, closes the result set, sets the read state to OPEN and returns false.
     */
    public synchronized boolean end()
    { // Reset the access state of the file, by closing the current result set
        String func = ".end()";
        if (LogSetup.IS_LOGGING)
           LogSetup.LOGGER.finer(VDB.PGM+func+": on ["+vdb.toDesc()+"].");
        else if (VDB.LOGVDB) System.out.println(VDB.PGM+func+": on ["+vdb.toDesc()+"].");
        if (vdb==null||(!(vdb.isOpen(OPENMODE.OPEN_INPUT)||vdb.isOpen(OPENMODE.OPEN_IO))))
        { // Check. File must be open for INPUT or I-O.
            vdb.setIOStatus(-47);
            vdb.readState = READSTATE.ERROR;
            warning("VDBIndexedFile.end","invalid operation, file not open for input");
            return true;
        }
        vdb.browsing = false; // Turn off in case of left over state
        vdb.closeResultSet(); // Close this Statement (RS), but not the Connection yet!
        vdb.readState = READSTATE.OPEN;
 
        return false;
    }

	@Override
    public synchronized boolean start(String format, Variable nullKeyMap, 
            int mode)
	{ return start(mode); }

	@Override
    public synchronized boolean start(String format, Variable nullKeyMap, 
            Variable currentKey)
	{ return start(currentKey); }

	@Override
    public synchronized boolean start(Variable currentKey)
	{ 
	    // Uses mode 0 for the plain START. Any Throwable is reported through
	    // CobolException.runtimeError, and false is returned after that report.
	    try { return start(0, currentKey); }
	    catch (Throwable t)
	    {
	        CobolException.runtimeError("Error in indexed file START.", t);
	        return false;
	    } 
	}

	/**
	 * Adds a final argument of 1 and hands the call to the inherited readNetwork overload.
	 */
	@Override
    public synchronized byte [] readNetwork(boolean seqOverride, 
            int keyOffset, byte [] keyData, 
            int mode,   double timeout)
	{ return readNetwork(seqOverride, keyOffset, keyData, mode, timeout, 1); }
	
	@Override
    public synchronized boolean read(String format, Variable nullKeyMap, Variable nullMap, 
            Variable into, Variable key, 
            int lock,   Numeric time, boolean generic, boolean execCICSupdate)
	{ 
        // The CICS update flag stays on the VDB after this read and affects later calls until
        // another call of this overload changes it.
        vdb.execCICSReadUpdate = execCICSupdate;
        return read(into, key, lock, time, generic); 
    }
	
	@Override
    public synchronized boolean read(String format, Variable nullKeyMap, Variable nullMap, 
            Variable into, Variable key, 
            int lock,   Numeric time)
	{ return read(into, key, lock, time); }
	
	/**
	 * Goes through read(into, lock, time), which uses key slot 0 as the key.
	 */
	@Override
    public synchronized boolean read(Variable into)
    { return read(into, 0, null); }

	@Override
    public synchronized boolean read(Variable into, Variable key)
    { return read(into, key, 0, null); }

    /**
     * Not synchronized itself, but readImpl only touches the VDB, which the synchronized callers
     * share.
     */
    @Override
    public boolean read(Variable into, Variable key, 
            int lock,   Numeric time, boolean generic)
    { return this.readImpl(into, key, lock, time, generic); }

    @Override
    public boolean read(Variable into, Variable key, 
            int lock,   Numeric time)
    { return this.readImpl(into, key, lock, time, false); }

    /**
     * Keyed READ: it checks the open mode, splits the lock word, positions on the key, fetches one
     * row and then copies it into the record area.
     */
    private boolean readImpl(Variable into, Variable key,
            int lock,   Numeric time, boolean generic) 
    {
        String func = ".read()";
        if (LogSetup.IS_LOGGING)
               LogSetup.LOGGER.finer(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
        else if (VDB.LOGVDB) System.out.println(VDB.PGM+func+": on ["+vdb.toDesc()+"].");
        // READ needs the file open for INPUT or I-O; otherwise status -47 is set and true
        // returned.
        if (vdb==null||(!(vdb.isOpen(OPENMODE.OPEN_INPUT)||vdb.isOpen(OPENMODE.OPEN_IO))))
        { // Check. Cannot do READ RANDOM unless file is open.
            vdb.setIOStatus(-47);
            vdb.readState = READSTATE.ERROR;
            warning("VDBIndexedFile.read","invalid operation, file not open for input");
            return true;
        }
        // With no key, RANDOM mode is an error reported through LogAndThrowException; any other
        // mode reads the next record in sequence instead.
        if (key==null)
        { // No key: read the next record, unless in RANDOM access mode.
            if (vdb.accessMode == ACCESSMODE.RANDOM)
            {
                vdb.readState = READSTATE.ERROR;
                vdb.setIOStatus(-47);
                warning("VDBIndexedFile.read","invalid operation, file not open for input");
                VDB.LogAndThrowException(VDB.PGM+".read(): READ KEY required for Random Access mode.", false);
                return true;
            }
            else
                return readNext(into, lock, null, generic); 
        }
        // Example: lock 0x0401 gives readMode 4 and a lock flag of 1; readMode 4 later keeps the
        // result set open for a following READ NEXT.
        vdb.readMode = lock >> 8; // high order byte is Read MODE flags 
        lock &= 255;              // low order byte is Lock flags
        // A generic read turns browsing on, so the result set stays open after the read.
        if (generic) vdb.browsing = true;
        if (lock == 0x200000) lock = 0;
            // The low-byte lock value serves as the positioning mode passed to startNextPrev.
            int fileStatus = vdb.startNextPrev(key,lock);
            if (fileStatus > -10)
            {
                vdb.isReadRandom = true;
                fileStatus = vdb.advanceAndRetrieveData(true, generic);
                vdb.isReadRandom = false;
            }
        // On failure the record area and keys are left unchanged and true is returned.
        if (fileStatus<=-10)
            return true;

        // Copies the fetched row into the record area and refreshes the declared key variables
        // from the given key.
        vdb.updateIntoVarAndLen(into);
        vdb.updateDeclaredKeys(key);
        
        // Records that the last operation was a random read; the result set is closed only if
        // neither readMode 4 nor browsing asks for it to stay open.
        vdb.readState = READSTATE.READRAND;
        // Close the resultset unless a READ NEXT is expected.
        if (vdb.readMode != 4 && !vdb.browsing) 
            vdb.closeResultSet();
        return false;
    }
    
	@Override
    public synchronized boolean read(String format, Variable nullKeyMap, Variable nullMap, 
            Variable into, Variable key)
	{ return read(into, key); }

	@Override
    public synchronized boolean read(String format, Variable nullKeyMap, Variable nullMap, 
            Variable into, 
            int lock,   Numeric time)
	{
        // SEQUENTIAL access reads the next record; any other mode does a keyed read on key slot 0.
        if (vdb.accessMode == ACCESSMODE.SEQUENTIAL)
            return readNext(into, lock, time);
        else
            return read(into, lock, time);
	}

	@Override
    public synchronized boolean read(Variable into, int lock, Numeric time)
    {
        // Use key0 as the key of reference.
        Variable key = vdb.keyArray[0];
        // If no key was declared, slot 0 may be null. readImpl then reads the next record, or
        // reports an error in RANDOM mode.
        return read(into, key, lock, time);
    }

	@Override
    public synchronized boolean readFirst(String format, Variable nullKeyMap, Variable nullMap, 
            Variable into, 
            int lock,   Numeric time)
	{ return readFirst(into, lock, time); }

	@Override
    public synchronized boolean readFirst(String format, Variable nullKeyMap, Variable nullMap, 
            Variable into)
	{ return readFirst(into); }
	
	@Override
    public synchronized boolean readFirst(Variable into)
	{
        // Lock 0 and no timeout are passed to the inherited full readFirst.
        return readFirst(into, 0, null);
	}

	@Override
    public synchronized boolean readLast(String format, Variable nullKeyMap, Variable nullMap, 
            Variable into, 
            int lock,   Numeric time)
	{ return readLast(into, lock, time); }

	@Override
    public synchronized boolean readLast(String format, Variable nullKeyMap, Variable nullMap, 
            Variable into)
	{ return readLast(into); }
	
	@Override
    public synchronized boolean readLast(Variable into)
	{
        // Lock 0 and no timeout are passed to the inherited full readLast.
        return readLast(into, 0, null);
	}

	
	@Override
    public synchronized boolean readNext(String format, Variable nullKeyMap, Variable nullMap, 
            Variable into, 
            int lock,   Numeric time)
	{ return readNext(into, lock, time); }

	@Override
    public synchronized boolean readNext(Variable into, 
            int lock,   Numeric time)
	{ return this.readNextImpl(into, lock, time, false); }

    @Override
    public synchronized boolean readNext(Variable into, 
            int lock,   Numeric time, boolean generic)
    { return this.readNextImpl(into, lock, time, generic); }

    /**
     * READ NEXT: it needs an INPUT or I-O open, continues the current result set forward and
     * copies the row into the record area.
     */
    private synchronized boolean readNextImpl(Variable into, 
            int lock,   Numeric time, boolean generic)
    {
	        String func = ".readNext()";
	        if (LogSetup.IS_LOGGING)
	               LogSetup.LOGGER.finer(VDB.PGM+func
	                +": on ["+vdb.toDesc()+"].");
	        else if (VDB.LOGVDB) System.out.println(VDB.PGM+func
	                +": on ["+vdb.toDesc()+"].");
	        if (vdb==null||(!(vdb.isOpen(OPENMODE.OPEN_INPUT)||vdb.isOpen(OPENMODE.OPEN_IO))))
	        { // Check. Cannot do READ NEXT unless file is open for INPUT or I-O
	            vdb.setIOStatus(-47);
	            warning("VDBIndexedFile.readNext","invalid operation, file not open for input");
	            vdb.readState = READSTATE.ERROR;
	            VDB.Logit("file status="+(vdb.fileStatus==null?"ERROR_LOGIC_READ_NOT_INPUT":vdb.fileStatus.toText())+"ERROR! READ NEXT requires file be OPENed as INPUT or IO.",".readNext()");
	            return true;
	        }
	        // Same split as the keyed read: the high byte is the read mode, and the low byte is
	        // the lock flag.
	        vdb.readMode = lock >> 8; // high order byte is Read MODE flags 
	        lock &= 255;              // low order byte is Lock flags
            // Because browsing is set true here, the result set is closed below only if the fetch
            // or key update switches browsing off.
            vdb.browsing = true;  // Set default
	        if (lock == 0x200000) lock = 0;
            // true selects the forward direction, and generic is passed through to the fetch.
            int fileStatus = vdb.advanceAndRetrieveData(true, generic);
            
	        if (fileStatus<=-10) return true;
            vdb.updateIntoVarAndLen(into);
            // null asks the VDB to refresh the declared keys from the fetched record, since no key
            // was supplied.
            vdb.updateDeclaredKeys(null);
	        if (vdb.readMode != 4 && !vdb.browsing) 
                vdb.closeResultSet(); // Close this select.
            return false;
    }
    

	@Override
    public synchronized boolean readNext(String format, Variable nullKeyMap, Variable nullMap, 
            Variable into)
	{ return readNext(into); }

	@Override
    public synchronized boolean readNext(Variable into)
	{ return readNext(into, 0, null); }

	@Override
    public synchronized boolean readNext(Variable into, boolean generic)
	{ return readNext(into, 0, null, generic); }

	@Override
    public synchronized boolean readPrevious(String format, Variable nullKeyMap, Variable nullMap, 
            Variable into, 
            int lock,   Numeric time)
	{ return readPrevious(into, lock, time); }

	@Override
    public synchronized boolean readPrevious(String format, Variable nullKeyMap, Variable nullMap, 
            Variable into)
	{ return readPrevious(into); }

	@Override
    public synchronized boolean readPrevious(Variable into)
	{ return readPrevious(into, 0, null); }

	@Override
    public synchronized boolean readPrevious(Variable into, 
            int lock,   Numeric time)
	{
        // READ PREVIOUS: same checks and mode split as READ NEXT, but it steps the cursor
        // backward.
        String func = ".readPrevious()";
        if (LogSetup.IS_LOGGING)
               LogSetup.LOGGER.finer(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
        else if (VDB.LOGVDB) System.out.println(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
        if (vdb==null||(!(vdb.isOpen(OPENMODE.OPEN_INPUT)||vdb.isOpen(OPENMODE.OPEN_IO))))
        { // Check. Cannot do READ PREVIOUS unless file is open for INPUT or I-O
            vdb.setIOStatus(-47);
            warning("VDBIndexedFile.readPrevious","invalid operation, file not open for input");
            vdb.readState = READSTATE.ERROR;
            VDB.Logit("file status="+(vdb.fileStatus==null?"ERROR_LOGIC_READ_NOT_INPUT":vdb.fileStatus.toText())+"ERROR! READ NEXT requires file be OPENed as INPUT or IO.",".readPrevious()");
            return true;
        }
        vdb.readMode = lock >> 8; // high order byte is Read MODE flags 
        lock &= 255;              // low order byte is Lock flags
        vdb.browsing = true;  // Set default
        if (lock == 0x200000) lock = 0;
        // false selects the backward direction; this path never uses generic.
        int fileStatus = vdb.advanceAndRetrieveData(false);
              
        if (fileStatus<=-10) return true;
        vdb.updateIntoVarAndLen(into);
        vdb.updateDeclaredKeys(null);
        // Close the resultset unless a READ PREVIOUS is expected.
        if (vdb.readMode != 4 && !vdb.browsing) 
            vdb.closeResultSet();
        return false;
	}
	
	/**
	 * lock and time are dropped; the unsynchronized wrapper reaches the synchronized write(from).
	 */
	@Override
	public boolean write(String format, Variable nullKeyMap, Variable nullMap, 
            Variable from,
            int lock,   Numeric time)
    { return write(from); }

	@Override
	public boolean write(Variable from,
            int lock,   Numeric time)
    { return write(from); }

	@Override
    public synchronized boolean write(String format, Variable nullKeyMap, Variable nullMap, 
            Variable from)
	{ return write(from); }
	
	@Override
    public synchronized boolean write(Variable from)
	{
        String func = ".write()";
        if (LogSetup.IS_LOGGING)
               LogSetup.LOGGER.finer(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
        else if (VDB.LOGVDB) System.out.println(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
        // WRITE needs the file open for OUTPUT or I-O; otherwise status -48 is set and true
        // returned. Otherwise the VDB insert result is returned as is.
        if (vdb==null||(!(vdb.isOpen(OPENMODE.OPEN_OUTPUT)||vdb.isOpen(OPENMODE.OPEN_IO))))
        {
            warning("VDBIndexedFile.write","invalid operation, file not open for output");
            vdb.setIOStatus(-48);
            return true;
        }
        return vdb.insert(from);
	}
    
    /**
     * Forwards to the inherited writeNext(from), dropping format and nullKeyMap.
     */
    @Override
    public synchronized boolean writeNext(String format, Variable nullKeyMap, Variable nullMap, 
            Variable from)
    { return this.writeNext(from); }
    
	@Override
	public boolean rewrite(String format, Variable nullKeyMap, Variable nullMap, 
            Variable from,
            int lock,   Numeric time)
	{ return rewrite(from); }

    @Override
    public synchronized boolean rewrite(String format, Variable nullKeyMap, Variable nullMap, 
            Variable from)
	{ return rewrite(from); }
	
	/**
	 * REWRITE accepts only an I-O open; an OUTPUT open gets status -49.
	 */
	@Override
    public boolean rewrite(Variable from)
	{
        String func = ".rewrite()";
        if (LogSetup.IS_LOGGING)
               LogSetup.LOGGER.finer(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
        else if (VDB.LOGVDB) System.out.println(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
        if (vdb==null||(!(vdb.isOpen(OPENMODE.OPEN_IO))))
        { // Check. Cannot do rewrite without file I-O open.
            warning("VDBIndexedFile.rewrite","invalid operation, file not open for I-O");
            vdb.setIOStatus(-49);
            return true;
        }
        // The VDB update uses the record in from; its result is returned unchanged.
        return vdb.update(from);
	}

	/**
	 * format and nullKeyMap are ignored; lock and time go to the inherited delete overload.
	 */
	@Override
	public boolean delete(String format, Variable nullKeyMap, 
            int lock,   Numeric time)
	{ return delete(lock, time); }
	
	@Override
    public synchronized boolean delete(String format, Variable nullKeyMap)
	{ return delete(); }

	@Override
    public synchronized boolean delete()
	{
        String func = ".delete()";
        if (LogSetup.IS_LOGGING)
               LogSetup.LOGGER.finer(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
        else if (VDB.LOGVDB) System.out.println(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
        // Unlike REWRITE, DELETE also accepts a file opened for OUTPUT; any other state gives
        // status -49.
        if (vdb==null||(!(vdb.isOpen(OPENMODE.OPEN_OUTPUT)||vdb.isOpen(OPENMODE.OPEN_IO))))
        { // Check. Cannot do delete without file I-O open.
            vdb.setIOStatus(-49);
            warning("VDBIndexedFile.delete","invalid operation, file not open for I-O");
            VDB.Logit("file status="+(vdb.fileStatus==null?"ERROR_LOGIC_DELETE_NOT_I_O":vdb.fileStatus.toText())
            		+". Record cannot be deleted. File must be OPENed for I-O.",".delete()");
            return true;
        }
        // Deletes the current record held by the VDB, with no key given.
        return vdb.delete();
	}

	@Override
    public synchronized boolean delete(String ignoreFormat, Variable keyVar, 
            byte [] keyData,
            int lock,   double time, boolean generic)
	{
        String func = ".delete(with key)";
        if (LogSetup.IS_LOGGING)
               LogSetup.LOGGER.finer(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
        else if (VDB.LOGVDB) System.out.println(VDB.PGM+func
                +": on ["+vdb.toDesc()+"].");
        if (vdb==null||(!(vdb.isOpen(OPENMODE.OPEN_OUTPUT)||vdb.isOpen(OPENMODE.OPEN_IO))))
        { // Check. Cannot do delete without file I-O open.
            warning("VDBIndexedFile.delete","invalid operation, file not open for I-O");
            vdb.setIOStatus(-49);
            VDB.Logit("file status="+(vdb.fileStatus==null?"ERROR_LOGIC_DELETE_NOT_I_O":vdb.fileStatus.toText())
            		+". Record cannot be deleted. File must be OPENed for I-O.",".delete(with key)");
            return true;
        }
        // The keyed form passes the key variable, raw key bytes, lock and generic flag to the VDB;
        // the time argument is not used.
        return vdb.delete(keyVar, keyData, lock, generic);
	}

    /////////////////////////////////////////////////////////////////////////////////////
    // TERMINATION
    /////////////////////////////////////////////////////////////////////////////////////
    /** Initializes the file object. */
    @Override
    public synchronized void init() 
    {
        try
        {
          // finalize calls init, so ignoring the delegate's RuntimeException lets super.finalize
          // still run.
          if (file!=null) file.init();
        }
        catch(RuntimeException e) {} // Swallow it.
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // FILE STATUS FOR COBOL. This level of abstraction is there for use by other objects.
    /////////////////////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////////////////
    // USE EXCEPTIONS on errors, other than INVALID KEY (22, 23, 24).
    @Override
    public boolean useExceptionNotInvalid() {
      // Uses the absolute code. For example -23 gives 23, which returns false, while -35 gives 35
      // and -10 gives 10, both returning true; any code under 10 returns false.
      int rc = vdb.getPriorError();
      if (rc < 0) rc = -rc;
      if (rc < 10 || 
              (rc == 22 ||rc == 23 ||rc == 24))
      return false;
      return true;
    }
    
@Override
    public synchronized boolean useException() 
    { 
      // Any prior code whose absolute value is 10 or more counts as an exception, so end of file
      // (-10) counts too.
      int priorErrorCode = vdb.getPriorError();
      if (priorErrorCode< 0) priorErrorCode = -priorErrorCode;
        return priorErrorCode >= 10;
    }

    @Override
    public synchronized int useException(int specific, int input, int output, int io, int extend) 
    {
        // specific wins when it is 0 or more; otherwise the first matching open mode picks its
        // value, and -1 means no exception or no matching mode.
        if (useException())
        {
            if (specific >= 0) return specific;
            if (isInput())   return input;
            if (isOutput())  return output;
            if (isIO())      return io;
            if (isExtend())  return extend;
        }
        return -1; 
    }

    /** Return specific if NOT OK, else -1. */
    @Override
    public synchronized int useException(int specific) 
    { if (useException()) return specific;
        return -1; }
    
    @Override
    public synchronized int useExceptionNotInvalid(int specific, int input, int output, int io, int extend) 
    {
        // Same choice as useException, but invalid-key codes 22 to 24 do not trigger it.
        if (useExceptionNotInvalid())
        {
            if (specific >= 0) return specific;
            if (isInput())   return input;
            if (isOutput())  return output;
            if (isIO())      return io;
            if (isExtend())  return extend;
        }
        return -1; 
    }

    /** Return specific if NOT OK, else -1. */
    @Override
    public synchronized int useExceptionNotInvalid(int specific) 
    { if (useExceptionNotInvalid()) return specific;
        return -1; }

    /**
     * A static pass-through that sets or reads the VDB-wide exception switch.
     */
    public static boolean ThrowExceptions(Boolean pleaseDo) { return VDB.ThrowExceptions(pleaseDo); }

    @Override
    public synchronized boolean useAtEnd() 
    { 
        // Only codes 10 and 14, positive or negative, count as AT END.
        int priorErrorCode = vdb.getPriorError();
        return priorErrorCode == -10 || priorErrorCode == 10 ||
               priorErrorCode == 14  || priorErrorCode == -14;
    }

    @Override
    public synchronized int useAtEnd(int specific, int input, int output, int io, int extend) 
    {
        if (useAtEnd())
        {
            if (specific >= 0) return specific;
            if (isInput())   return input;
            if (isOutput())  return output;
            if (isIO())      return io;
            if (isExtend())  return extend;
        }
        return -1; 
    }

    /** Return specific if AT END, else -1. */
    @Override
    public synchronized int useAtEnd(int specific) 
    { if (useAtEnd() && specific >= 0) return specific;
        return -1; }

    /**
     * A new Numeric of 1 is returned on each call, since indexed files keep no linage counter
     * here.
     */
    @Override
    public synchronized Numeric getLinageCounter() 
    { return new Numeric(1);
      }

    /**
     * No backing object is exposed.
     */
    @Override
    public Object getObject() { return null; }
    
    /** Do cleanup, when file goes out of scope. */
    @Override
    public void finalize() {init(); super.finalize();}
    
    @Override
    public idxFile settingExternalFile(Context context, String name) 
    { 
        // Asks the context for the shared external object; a null, a foreign type or this object
        // itself leaves everything unchanged. Only the delegate file is taken from the other
        // object, and this object's own VDB stays in use.
        Object copy = context.getExternalFile(this,name);
        if (copy == null) return this;
        if (!(copy instanceof VDBIndexedFile)) return this;
        if (copy == this) return this;
        externalFile = (VDBIndexedFile)copy;
        file         = externalFile.file;
        return this;
    }
    
    /**
     * Passwords are accepted and ignored.
     */
    @Override
    public idxFile setPassword(Variable identifier) {return this;}

    @Override
    public boolean supportsTransactions()
    {
        // Transactions count as supported only when a delegate file exists and says so.
        if (file != null) return file.supportsTransactions();
        return false;
    }
    
    @Override
    public boolean begin()
    {
        // With transaction support, the delegate's result is returned; otherwise the VDB runs its
        // own begin and false is returned.
        if (supportsTransactions()) return file.begin();
        vdb.begin();
        return false;
    }
    
    @Override
    public boolean commit()
    {
        // Same split for commit: the delegate's result, or a VDB commit followed by false.
        if (supportsTransactions()) return file.commit();
        vdb.commit();
        return false;
    }
    
    @Override
    public boolean rollback()
    {
        // Same split for rollback: the delegate's result, or a VDB rollback followed by false.
        if (supportsTransactions()) return file.rollback();
        vdb.rollback();
        return false;
    }
    
    @Override
    public boolean recover()
    {
        // Same split for recover: the delegate's result, or a VDB recover followed by false.
        if (supportsTransactions()) return file.recover();
        vdb.recover();
        return false;
    }
}
