/*
 * Maps one COBOL file onto a relational table reached through JDBC, with the whole record in the
 * first column and one column per key. open() resolves a connection and table through
 * findConnection and findTableInConnection. findTable then creates, empties, drops or extends the
 * table as the open bits ask, and loads the column list that every later statement is built from.
 * Reads go through startNextPrev, which binds the key into a cached select from
 * procurePreparedStatement, and then through getNextData or getPrevData, a state machine over
 * readState that keeps the previous, current and look-ahead rows in record0, record1 and record2.
 * WRITE, REWRITE and DELETE bind the record and its key slices into insert, update and delete
 * statements, optionally batched, and each outcome travels as a negative status that setIOStatus
 * stores positive in fileStatus.
 */
package com.welbenex.ecs.isamsql;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.VariableList;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;
import com.welbenex.ecs.exec.LockFile;
import com.welbenex.ecs.exec.Numeric;
import java.io.File;
import java.sql.Statement;
import java.util.Map;
import java.util.stream.IntStream;
import com.welbenex.ecs.exec.Utilities;
import java.sql.DatabaseMetaData;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.sql.Savepoint;
import java.sql.CallableStatement;
import jakarta.xml.bind.DatatypeConverter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import com.welbenex.pgm.sort.collating.Codepage;
import java.io.UnsupportedEncodingException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.stream.Collectors;
import java.util.regex.Matcher;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;
import java.util.Properties;

/*
  The VDB class is a COBOL file (SELECT / FD) whose records are kept in a table of a relational database.
 */


 public class VDB {
	 
	/**
	 * Static, so every constructor overwrites it; log and exception texts of all instances carry
	 * the prefix of the most recently constructed one, e.g. "PAYROLL: " after new VDB("PAYROLL").
	 */
	public static  String   PGM         = "VDB" ;
    
    /* 
     * static variables
     */
    private static SqlConnections GlobalSqlConnections = null;
    /**
     * Bit 4 of the open mode (extend); open() tests it so that a write-only open with this bit
     * keeps the existing rows instead of emptying the table.
     */
    private static final int READ_MODE_UPDATE = 4;
    /**
     * Value bound as the key parameter of a SEQUENTIAL browse in startNextPrev; -1 means none was
     * set through setESDSKey, and 0 is bound instead.
     */
    int esdsKey = -1;

    private final String DB2_DUP_ERROR = "23505"; // SQLSTATE codes for supported RDBMSs.
    
    private final String MYSQL_DUP_ERROR = "23000";

    /**
     * When false, LogAndThrowException only logs unless the caller forces the throw; initFile sets
     * it once per JVM from the DB-EXCEPTIONS global parameter.
     */
    private static boolean THROWEXCEPTIONS      = true ;
    
    private final String defaultEbcdicEncoding = "Cp277";

    /**
     * Keys are built by procurePreparedStatement from command, key column, operator, open
     * direction and readMode, so each distinct access pattern prepares its SQL once per open;
     * close() closes and clears every entry.
     */
    private HashMap<String, PreparedStatement> keyToPreparedStatementMap       = new HashMap<String, PreparedStatement>(); // A map used to cache PreparedStatements

    /**
     * Shared commit interval read once from DB-BUFFER-SIZE by initFile; -1 means not read yet, a
     * missing or unparsable value gives 1000 and a non-positive one gives 1.
     */
    private static int         BUFFSIZE         = -1;
    private static final int        DEFAULT_FETCHSIZE    = 1000;               // default number of rows to fetch
    private static       int        FETCHSIZE            = -1;                 // global number of rows to fetch
    private               int        FetchSize            = -1;                 // number of rows to fetch
    /**
     * Per-instance commit interval: setBuffering copies BUFFSIZE when the connection is not in
     * auto-commit and uses 0 otherwise; 0 disables the periodic commits and the per-insert
     * savepoints.
     */
    private               int        BuffSize             = -1;

    /**
     * Filled by DetermineDBNameAndSettings from the driver metadata; insert() sets a savepoint per
     * row only when supportsSavepoints holds, and releases it only when supportsReleaseSavepoints
     * holds.
     */
    private        boolean     supportsSavepoints        = false;
    private        boolean     supportsReleaseSavepoints = false;

    public String        assignTo                  = null;           // Original assignTo name
    private Vector<SqlColumn> columns                   = null;           // List of columns and their types for accessing table
    private String       sqlTableName              = null;           // Table name for accessing table
    private String       sqlCatalogName            = null;           // Catalog name for accessing table
    private String       sqlSchemaName             = null;           // Schema name for accessing table
    private String[]     candidateSqlTableNames    = null;           // candidate table names
    private boolean      readable                  = false;          // readable
    private boolean      writeable                 = false;          // writeable
    private boolean      forRemoval                = false;          // file is about to be removed
    public  Connection   conn                      = null;           // SQL connection
    public  boolean      ETPcontrolledConnection   = false;          // when true, the connection is controlled by an ETP and is not closed here
    /**
     * Holds the sharer count of the connection; the copy constructor passes the same object on, so
     * closing any copy releases one share and the last one to leave closes conn.
     */
    private Shared       shared                    = new Shared()  ;
	//Tracks statements so that close can clean up orphaned ones
	private StatementRegistry statementRegistry = null;
    
    /**
     * Stored as a non-negative status by setIOStatus; getPriorError hands it back negated, e.g. a
     * stored 23 reads as -23.
     */
    private int          priorErrorCode            = 0   ;           // JDBC Errorcode saved
    private boolean      remote                    = false;          // remote database connection
    private int          port                      = 0;              // port on remote host
    private String       site                      = null;

    public Variable     filenameVariable    = null                  ;           // Variable holding the file name
    public boolean      optional            = false                 ;           // true=SELECT OPTIONAL
    public Variable     fileStatus          = null                  ;           // Variable receiving the file status
    public ACCESSMODE   accessMode          = ACCESSMODE.UNKNOWN    ;           // open stream access mode
    public int          blockFrom           = 0                     ;           // min and max of block contians or zero for not specified
    public int          blockTo             = 0                     ;           // min and max of block contians or zero for not specified
    public boolean      isRecords           = false                 ;           // records or characters
    public int          recordFrom          = 0                     ;           // min and max of record contents, or recordFrom==recordTo is fixed length
    public int          recordTo            = 0                     ;           // min and max of record contents, or recordFrom==recordTo is fixed length
    public Variable     dependingOn         = null                  ;           // OCCURS num          DEPENDING ON [ident-1]
    public int          numberOfKeys        = 0                     ;           // number of keys
    private int         currentKeyNumber    = -1                    ;           // current key number, -1 for none
    /**
     * Sized 256 here; the copy constructor replaces these arrays with ones exactly numberOfKeys
     * long.
     */
    public String[]     keyNameArray        = new String[256]       ;           // names of the keys, primary key first
    
    public Variable[]   keyArray            = new Variable[256]     ;           // key variables, primary key first
    /**
     * Holds the bytes of the key used on the current index, set from getKeyData in closestIdxName,
     * and the sized buffers of alternate key columns added by addIndexToExistingIfRequired.
     */
    private byte[][]    keyBuffers          = new byte[256][]       ;           // buffers for the key values
    public boolean[]    isKeyDuplicates     = new boolean[256]      ;           // WITH DUPLICATES flags of the keys
    
    /**
     * Text of the last statement prepared successfully in makePreparedStatement.
     */
    private String      lastSqlStatement    = null;
    /**
     * Counts the rows queued in batch insert mode since open(); insert() sends the batch each time
     * this count reaches a multiple of the configured batch size.
     */
    private int         batchInsertedRows;
    /**
     * Statements that may still hold queued batch rows; close() and processDeleteWhenOperChanged
     * send whatever is left in them.
     */
    private PreparedStatement batchPreparedStmt = null;
    private PreparedStatement rewritePreparedStmt  = null;
    private PreparedStatement deletePreparedStmt  = null;

    /**
     * Turned on by any value of the logvdb system property in a constructor and never turned off
     * by them; it is only consulted when LogSetup logging is off.
     */
    public static boolean LOGVDB                = false                 ;
    
    /**
     * When set, procurePreparedStatement always builds a fresh statement, and READ statements get
     * wrapped with an extra SQL fragment taken from the per-thread object table.
     */
    private static boolean EXTENDEDSSA          = false                 ;
    
    /**
     * Only takes effect together with the per-instance isDisableCursorCompatible flag; the pair
     * selects default statements, batched rewrites and deletes, and the "top n" paging path on
     * DBMS.SQLSERVER.
     */
    private static boolean DISABLE_SQLCURSORS   = false                 ;

    /**
     * Number of rewrites or deletes to queue before executeBatch when cursors are disabled; 0
     * turns that batching off.
     */
    private static int BATCH_UPDATE_THRESHOLD   = 0 ;
    /**
     * Set after a delete so that the next READ NEXT in state OPEN restarts from the key still held
     * in keyArray instead of from low values.
     */
    public  boolean resultSetInvalidated = false;

    /**
     * Name such as "idx10_8" built from position and size when getIdxName matched a "ci_" or "idx"
     * column; closestIdxName uses it to rename key slots and the primary key column to the matched
     * column.
     */
    private String   compactCompositeKeyName     = ""                    ;
    
    /**
     * Captures the digits after the last underscore, e.g. "idx10_8" gives 8; delete(Variable, ...)
     * uses it to cut key data down to the column length.
     */
    private static final Pattern IDXCOL_LENGTH_PATTERN = Pattern.compile("^.*_([0-9]+)$"); // String column length pattern

    /**
     * Reflective handles looked up once by name and then reused by setSSAParameterValues and
     * generateExtendedSSA.
     */
    private static Class<?>  dfsrrc00Class         = null;
    private static Method    dfsrrc00GetInstanceMapMethod = null; 

    private HashMap<String,Object> imsObjTbl     = null; // local IMS object table
    
    /**
     * One-shot flag: the next makePreparedStatement on DBMS.SQLSERVER may add an update lock hint,
     * and then clears it.
     */
    public boolean execCICSReadUpdate = false;

    private ResultSet resultSet = null;
    private PreparedStatement browseStmt = null;
    /**
     * Paging markers for the DBMS.SQLSERVER browse without cursors: key of the last row read, key
     * or int of the row that ended the current page, its primary key, and the previous row's
     * alternate key.
     */
    private byte[] lastRowKeyBytes = null;
    private byte[] endPageKeyBytes = null;
    private Integer endPageInt     = null;
    private byte[] endPagePrimaryKeyBytes = null;
    private byte[] prevKeyBytes = null;
    /**
     * Set when the DBMS.SQLSERVER "top n" query was built for a secondary key, which adds a second
     * parameter bound to the primary key.
     */
    private boolean isUsingAlternateKey = false;
    /**
     * 1 after a forward step and -1 after a backward one; paginationNextPrev restarts the query
     * when the direction changes.
     */
    private int direction = 0;
    /**
     * Operator seen by the paging logic; on the DBMS.SQLSERVER path without cursors it keeps the
     * first one seen, because restarting a browse calls makeComparator with another mode.
     */
    private String paginationOperator = null;
    /**
     * Three-row window of the browse: record0 is the row before the current one, record1 the
     * current record handed to the program, and record2 the look-ahead row already fetched.
     */
    private byte[] record0 = null;
    private byte[] record1 = null;
    private byte[] record2 = null;
    
    /**
     * Keys of the current (1) and look-ahead (2) rows, as byte[] for indexed files, Integer for
     * relative ones, or a character stream on DBMS.SPLICE.
     */
    private Object primeKey1 = null;
    private Object primeKey2 = null;
    /**
     * Key value of the last startNextPrev, used to re-position a browse; originalKeyEbcidic holds
     * its Cp277 encoding when a "ci_" column is searched.
     */
    private Object originalKey = null;
    private byte[] originalKeyEbcidic = null;
    private byte[] primeKeyEbcdic = null;

    /**
     * Alternate key values of the current and look-ahead rows; advanceAndRetrieveData compares
     * them to report a following duplicate.
     */
    private Object altKey1 = null;
    private Object altKey2 = null;
    
    public int idxFormat = 3  ;
    public String filteredFilename;
    /**
     * Name of the primary key column; createTable gives it the primary key constraint, and
     * closestIdxName may replace it with a matched "ci_" or "idx" column name.
     */
    public String primaryKeyColumn = null;
    /**
     * When set, an alternate index column added to an existing table also gets a view of this name
     * over the table.
     */
    public String aixOrPathName = null;
    private int   keyCompression  = 0            ;
    private int   dataCompression = 0            ;
    private boolean dataEncryption = false       ;      // no encryption
    /**
     * Set together by makeComparator from the start mode: the SQL comparison and its two-letter
     * name used by the read state machine.
     */
    private String  comparator     = null        ;
    private String  operator       = null        ;
    /**
     * Counts operations for the periodic commits; starting at 1 with BuffSize 1000, the test
     * buffering++ % BuffSize == 0 first commits on the 1000th operation.
     */
    private long    buffering      = 1L          ;
    /**
     * Number of rewrites and deletes queued in rewritePreparedStmt and deletePreparedStmt.
     */
    private int     rewriteBuffer  = 0           ;
    private int     deleteBuffer   = 0           ;
    /**
     * True while a READ with a partial key runs; advanceAndRetrieveData then ends the read once a
     * record's key prefix differs from the given key.
     */
    private boolean generic        = false       ;
    /**
     * SQL type names chosen per engine and used as String.format patterns, so a "%d" in them
     * receives the record or key size.
     */
    private String  blobTypeName    = "BLOB"     ;
    private String  blobTypeNameMax = "BLOB"     ;
    private String  idxTypeName     = "BLOB"     ;
    /**
     * Prefix put after "select" in the alternate index view; DBMS.SQLSERVER sets it so that the
     * view may hold an order by.
     */
    private String  topClause       = ""         ;
    private String  cascadeOption   = ""         ;
    private String  notNullPrimaryKeyOption = " not null primary key";
    /**
     * Largest record for which createTable uses blobTypeName with the size; longer records use
     * blobTypeNameMax.
     */
    private int     blobTypeMaxSize    = Integer.MAX_VALUE;
    /**
     * Multiplies the record length for the data column type in createTable; DBMS.MYSQL sets it to
     * 2.
     */
    private int     blobTypeMultiplier = 1;
    public  boolean browsing       = false       ;
    public  DBMS    dbms           = DBMS.UNKNOWN;
	public int driverMajorVersion = 0;
    public int dbmsMajorVersion;
    private String dbmsName = "";
    /**
     * Both are changed by makePreparedStatement and paginationNextPrev; a limit of 0 means no
     * paging.
     */
    public int   paginationOffset = 0 ;                     // number of rows to skip over
    public int   paginationLimit  = 0 ;                     // number of rows to return limit
    /**
     * Upper bits of the start mode (mode >> 8); it is part of the prepared statement cache key.
     */
    public int  readMode = 0;
    public boolean isReadRandom = false ;
    /**
     * " where ..." clause of the last READ-type statement built, reused by the COUNT statement.
     */
    String conditionForCount = "";
    public READSTATE readState = READSTATE.CLOSED ;
    
    public  OPENMODE openMode  = OPENMODE.CLOSED           ;           
    public  FILETYPE fileType  = FILETYPE.UNKNOWN          ;           
    /**
     * Recomputed on every makePreparedStatement; when ALLOW_CURSOR_OVERRIDE is off it is always
     * true, so DISABLE_SQLCURSORS alone decides.
     */
    private boolean isDisableCursorCompatible;
    private Boolean ALLOW_CURSOR_OVERRIDE;


    /**
     * Releases this instance's share and closes the connection once no sharer remains; close()
     * sets conn to null, so after an explicit close only the "already closed" logging runs.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Nothing to release when an ETP owns the connection or it is already gone.
        if (ETPcontrolledConnection || conn == null || conn.isClosed()) {
            if (LogSetup.IS_LOGGING)  {
                if (conn != null && !conn.isClosed()) 
                    LogSetup.LOGGER.fine("Not closing (ETP controlled)" + toString(conn));
                else
                    LogSetup.LOGGER.fine("Not closing (already closed)");
            } else  if (LOGVDB) {
                if (conn != null && !conn.isClosed()) 
                    System.out.println("Not closing (ETP controlled)" + toString(conn));
                else
                    System.out.println("Not closing (already closed)");
            }
        } else {
            // The share is dropped before testing, so the instance that brings the count to zero
            // is the one that closes.
            shared.unShare();
            if (shared.isShared()) {
                if (LogSetup.IS_LOGGING)  {
                    LogSetup.LOGGER.fine("Not Closing (shared) " + toString(conn));
                } else  if (LOGVDB) {
                    System.out.println("Not Closing (shared) " + toString(conn));
                }                
            } else {
                if (LogSetup.IS_LOGGING)  {
                    LogSetup.LOGGER.fine("Closing (not shared) " + toString(conn));
                } else  if (LOGVDB) {
                    System.out.println("Closing (not shared) " + toString(conn));
                }                                
                conn.close();
                conn = null ;      
            }
        }
    }
    /**
     * Registers this instance as the first sharer of its own connection holder and reloads the
     * static switches from system properties, so the latest constructed instance decides them for
     * all.
     */
    public VDB() {
        PGM = "unknown";
        shared.share();
        statementRegistry = new StatementRegistry("VDB-"+ PGM);
        if (System.getProperty("logvdb") != null) LOGVDB = true;
        EXTENDEDSSA        = Boolean.valueOf(System.getProperty("ims.extendedssa")); 
        DISABLE_SQLCURSORS = Boolean.valueOf(System.getProperty("disable_sqlcursors"));
        String t = System.getProperty("batchUpdateThreshold","0");
        // A non-numeric batchUpdateThreshold property makes Integer.valueOf throw
        // NumberFormatException here.
        BATCH_UPDATE_THRESHOLD  = Integer.valueOf(t);   
        ALLOW_CURSOR_OVERRIDE = Boolean.valueOf(System.getProperty("allow_cursor_override"));
    }
    /**
     * Same as the default constructor, but the log prefix becomes the program name followed by ":
     * ".
     */
    public VDB(String pgm) {
        PGM = pgm   + ": " ;
        shared.share();
        statementRegistry = new StatementRegistry("VDB-"+ pgm);
        if (System.getProperty("logvdb") != null) LOGVDB = true;
        EXTENDEDSSA        = Boolean.valueOf(System.getProperty("ims.extendedssa")); 
        DISABLE_SQLCURSORS = Boolean.valueOf(System.getProperty("disable_sqlcursors"));
        String t = System.getProperty("batchUpdateThreshold","0");
        BATCH_UPDATE_THRESHOLD  = Integer.valueOf(t);
        ALLOW_CURSOR_OVERRIDE = Boolean.valueOf(System.getProperty("allow_cursor_override"));
    }
    /*
     * copy from the prototype; the connection is shared with it
     */
    public VDB(VDB cpy) {
    	// The copy shares the connection, column list, Shared holder and WITH DUPLICATES array
    	// with the prototype, gets its own statement registry and starts without a result set, so
    	// both can browse independently over one connection.
    	this.assignTo     = cpy.assignTo;
        this.columns      = cpy.columns;
        this.sqlTableName = cpy.sqlTableName;
        this.openMode     = cpy.openMode;
        this.readState    = cpy.readState;
        this.fileType     = cpy.fileType;
        this.readable     = cpy.readable;
        this.writeable    = cpy.writeable;
        this.conn         = cpy.conn;
        this.shared       = cpy.shared;
        // Counted as another sharer, so the prototype's close() no longer closes the connection
        // while this copy still uses it.
        this.shared.share();
        this.statementRegistry = new StatementRegistry("VDB-copy-" + System.identityHashCode(this));
        this.priorErrorCode      = cpy.priorErrorCode ;           // JDBC Errorcode saved
        this.resultSet           = null;
        this.paginationLimit     = cpy.paginationLimit;
        this.remote      = cpy.remote      ;
        this.port        = cpy.port        ;
        this.site        = cpy.site;
        this.filenameVariable = cpy.filenameVariable;
        this.optional         = cpy.optional ;
        this.fileStatus       = cpy.fileStatus;
        this.accessMode       = cpy.accessMode;    // open stream access mode
        this.blockFrom        = cpy.blockFrom;           // min and max of block contians or zero for not specified
        this.blockTo          = cpy.blockTo;           // min and max of block contians or zero for not specified
        this.isRecords        = cpy.isRecords;           // records or characters
        this.recordFrom       = cpy.recordFrom;           // min and max of record contents, or recordFrom==recordTo is fixed length
        this.recordTo         = cpy.recordTo;           // min and max of record contents, or recordFrom==recordTo is fixed length
        this.dependingOn      = cpy.dependingOn;         // OCCURS num          DEPENDING ON [ident-1]
        this.numberOfKeys     = cpy.numberOfKeys;        // number of keys
        // Arrays are made exactly numberOfKeys long; only key names and key variables are copied
        // into them.
        this.keyNameArray     = new String[numberOfKeys]                    ;
        this.keyArray         = new Variable[numberOfKeys]                  ;
        this.keyBuffers       = new byte[numberOfKeys][];
        for (int i = 0; i < numberOfKeys; i++ ) {
            this.keyNameArray[i] = cpy.keyNameArray[i];
            this.keyArray[i]     = cpy.keyArray[i];            
            // Fresh zeroed buffers of the same length; the prototype's key bytes are not carried
            // over.
            if (cpy.keyBuffers[i] != null) this.keyBuffers[i] = new byte[cpy.keyBuffers[i].length];           
            
        }     
        // Same array object, so a change to a duplicates flag is seen by both instances.
        this.isKeyDuplicates  = cpy.isKeyDuplicates     ;           // WITH DUPLICATES flags of the keys
        this.record0           = cpy.record1;
        this.record1           = cpy.record1;
        this.record2           = cpy.record1;
        this.primeKey1         = cpy.primeKey1;
        this.primeKey2         = cpy.primeKey2;

        this.altKey1         = cpy.altKey1;
        this.altKey2         = cpy.altKey2;
        
        this.keyCompression    = cpy.keyCompression;
        this.dataCompression   = cpy.dataCompression;
        this.dataEncryption    = cpy.dataEncryption;
        this.idxFormat           = cpy.idxFormat ;
        this.filteredFilename    = cpy.filteredFilename;
        this.comparator          = cpy.comparator ;
        this.operator            = cpy.operator;
        this.primaryKeyColumn    = cpy.primaryKeyColumn;
        this.buffering           = cpy.buffering;
        this.rewriteBuffer       = cpy.rewriteBuffer;
        this.deleteBuffer        = cpy.deleteBuffer;
        this.browsing            = cpy.browsing;
        this.dbms                = cpy.dbms;
        this.dbmsName            = cpy.dbmsName;
        this.dbmsMajorVersion    = cpy.dbmsMajorVersion;
        this.driverMajorVersion  = cpy.driverMajorVersion;
        this.readMode        = cpy.readMode;
        
        if (System.getProperty("logvdb") != null) LOGVDB = true;
        EXTENDEDSSA        = Boolean.valueOf(System.getProperty("ims.extendedssa")); 
        DISABLE_SQLCURSORS = Boolean.valueOf(System.getProperty("disable_sqlcursors"));
        String t = System.getProperty("batchUpdateThreshold","0");
        BATCH_UPDATE_THRESHOLD  = Integer.valueOf(t);    
        this.isDisableCursorCompatible = cpy.isDisableCursorCompatible;
        ALLOW_CURSOR_OVERRIDE = Boolean.valueOf(System.getProperty("allow_cursor_override"));
    }

/* ------------------------------------------------------------------------------------
 *  swap - rebind a variable held by this file to another variable.
 * 
 */
public void swap(Variable older, Variable newer) {
    // Matches by identity and rebinds only the first slot found: file name, then DEPENDING ON,
    // then file status, then the first key slot holding older.
    if (older == null || newer == null) return;
    if (older == this.filenameVariable)
        this.filenameVariable = newer;
    else
    if (older == this.dependingOn)
        this.dependingOn = newer;   
    else
    if (older == this.fileStatus)
        this.fileStatus = newer;
    else {
        // assume key                            
        for (int i = 0; i < numberOfKeys; i++) {
            if (older == keyArray[i]) {
                keyArray[i] = newer;
                break;
            }
        }
    }
}
/*
 * log a warning
 */
    protected void warning(String method, String text) {
        // Logged through LogSetup when it is active, otherwise printed only when LOGVDB is set.
        if (LogSetup.IS_LOGGING)  {
             LogSetup.LOGGER.warning("VDB." + method + ": " + text);
        } else if (LOGVDB) {
            System.out.println("VDB." + method + ": " + text);
        }
        
    }
    
/*
 * convert to cobol clause including assignment target
 */
    public  String toDesc() {
        // The file name variable wins over the ASSIGN TO name.
        if (filenameVariable != null) {
            return "FILE " + filenameVariable.getName() + "=\"" + filenameVariable.toString() ;
        } else if (assignTo != null) {
            return "ASSIGN TO " + assignTo;
        } else {
            return "[unknown file]";
        }
    }
/* ------------------------------------------------------------------------------------
 *  toString - Convert this file object and its state to a string. This is primarily used for console debugging.
 * 
 */
	@Override
    public String toString() {
        // Builds a multi-line COBOL-like description from the current fields, one clause per line
        // with the platform line separator.
        String     linesep      = System.getProperty("line.separator");
        if (linesep == null)  linesep = "\n" ;
        StringBuffer result = new StringBuffer();
        
        if (accessMode == ACCESSMODE.RANDOM) {
            result.append("ACCESS MODE IS RANDOM").append( linesep);
        } else  if (accessMode == ACCESSMODE.DYNAMIC) {
            result.append("ACCESS MODE IS DYNAMIC").append( linesep);
        } else  if (accessMode == ACCESSMODE.SEQUENTIAL) {
            result.append("ACCESS MODE IS SEQUENTIAL").append( linesep);
        }
        
        result.append( (optional ? "" : "NOT-") + "OPTIONAL").append(linesep);
        if (filenameVariable != null) 
            result.append("ASSIGN TO ").append(filenameVariable.getName()).append("=\"").append(filenameVariable.toString()).append("\"").append( linesep);
        if (fileStatus != null)  
            result.append("FILE STATUS IS ").append(fileStatus.getName()).append("=").append(fileStatus.toDisplayString()).append(linesep);
        // Fixed when minimum and maximum record sizes are equal.
        if (recordFrom == recordTo) {
            result.append("RECORDING MODE IS FIXED").append(linesep);
        } else {
            result.append("RECORDING MODE IS VARIABLE").append(linesep);
        }
        if (recordFrom != -1 || recordTo != -1) {
            // A single size is shown when the range is empty or inverted.
            if (recordFrom >= recordTo) {
                result.append("RECORD CONTAINS ").append(recordFrom).append(" CHARACTERS").append(linesep);
            } else {
                result.append("RECORD CONTAINS ").append(recordFrom).append(" TO ").append(recordTo).append(" CHARACTERS").append( linesep);
            }            
        }
        if (dependingOn != null) 
            result.append("DEPENDING ON ").append(dependingOn.getName()).append('=').append( dependingOn.toInt()).append(linesep);
        if (blockFrom != 0 || blockTo != 0) {
            String type=null;
            if (isRecords) 
                type = " RECORDS"; 
            else 
                type = " CHARACTERS" ;
            if (blockFrom >= blockTo) {
                result.append("BLOCK CONTAINS ").append(blockFrom).append(type).append(linesep);
            } else {
                result.append("BLOCK CONTAINS ").append(blockFrom).append(" TO ").append(blockTo).append(type).append(linesep);
            }
        }
        /*
         * remote connection
         */
        if (remote) {
            result.append("IS REMOTE (HOST='" + site + "', PORT='" + port + "')").append(linesep);
        }
        switch(openMode) {
            case OPEN_INPUT:{
                result.append("FILE IS OPEN FOR INPUT").append( linesep);
            }
            break;
            case OPEN_OUTPUT:{
                result.append("FILE IS OPEN FOR OUTPUT").append( linesep);
            }
            break;
            case OPEN_IO:{
                result.append("FILE IS OPEN FOR I-O").append( linesep);
            }
            break;
            case CLOSED:{
                result.append("FILE IS CLOSED").append( linesep);
            }
            break;
            default:
            break;
            
        }
        result.append((readable  ? "" : "NOT " ) + "READABLE").append(linesep);
        result.append((writeable ? "" : "NOT " ) + "WRITEABLE").append(linesep);
        result.append("numberOfKeys is " + numberOfKeys).append(linesep);
        result.append("NAMES OF KEYS: ").append(linesep);;
        for (int i = 0; i < numberOfKeys ; i++) {
            result.append("    " + keyNameArray[i] + (i == 0 ? ". PRIMARY KEY": ". ALTERNATE KEY")).append(linesep);
        }
        result.append("VALUE OF KEYS: ").append(linesep);;
        for (int i = 0; i < numberOfKeys ; i++) {
            // toText() is called on every key variable, so each of the first numberOfKeys slots
            // must hold one.
            result.append("    " + keyArray[i].toText() + (i == 0 ? ". PRIMARY KEY": ". ALTERNATE KEY")).append(linesep);
        }
        result.append("Currently" + (browsing ? " " :  " Not ") + "Browsing").append(linesep);

        return result.toString();
        
    }
    
    /**
     * Also repairs openMode: a null or closed connection forces CLOSED before the comparison, so
     * isOpen(CLOSED) turns true once the database side is gone.
     */
    public boolean isOpen(OPENMODE checkFor) {
        try {
            if (conn == null || conn.isClosed()) {
                openMode = OPENMODE.CLOSED ;
            }
        } catch (SQLException e) {
             openMode = OPENMODE.CLOSED ;
        }
        return (checkFor == openMode) ;
    }
    /**
     * Each part comes from getMetaData(); any SQLException yields the placeholder text instead.
     */
    public static String toString(Connection aConn) {
        if (aConn == null) return "[DB Connection is null]";
        try {
            return "DB Connection for product='" + aConn.getMetaData().getDatabaseProductName() +
                    "', version='" + aConn.getMetaData().getDatabaseProductVersion() + 
                    "', driver='" + aConn.getMetaData().getDriverName() + 
                    "', version='" + aConn.getMetaData().getDriverVersion() + 
                    "', URL='" +  aConn.getMetaData().getURL() + 
                    "', user='" +  aConn.getMetaData().getUserName() + "' " ;
        } catch (SQLException e) {
            return "[DB Connection info unavailable]";
        }
        
    }
	/*
	 * sortKeys - sort the alternate keys by address, moving VariableList keys behind the others. The primary key stays first.
	 */
	public void sortKeys() {
		// Exchange sort over slots 1 to numberOfKeys-1 that leaves the primary key in slot 0; a
		// pair is exchanged when the earlier is a VariableList and the later is not, or when the
		// later has the lower address, e.g. addresses 30, 10, 20 end as 10, 20, 30.
		if (numberOfKeys < 3) return; // nothing to sort with fewer than two alternate keys
		for (int A = 1; A < numberOfKeys-1; A++) {
			for (int B = A+1  ; B < numberOfKeys  ; B++) {
				boolean AisVL = keyArray[A] instanceof VariableList;
				boolean BisVL = keyArray[B] instanceof VariableList;
				if ((AisVL && !BisVL)  ||
					keyArray[B].getAddress() < keyArray[A].getAddress()) {
					// The four parallel arrays are swapped together so that variable, name,
					// duplicates flag and buffer stay aligned per key.
					Variable tempVar = keyArray[B];		keyArray[B]   = keyArray[A];		keyArray[A] 	      = tempVar;
					String   tempString = keyNameArray[B];keyNameArray[B] = keyNameArray[A];keyNameArray[A]		  = tempString;
					boolean  tempBool = isKeyDuplicates[B];isKeyDuplicates[B] = isKeyDuplicates[A];isKeyDuplicates[A] = tempBool;
					byte[]   tempBytes = keyBuffers[B];    keyBuffers[B] = keyBuffers[A];    keyBuffers[A] = tempBytes;
				}
			}
		}
		
	}

    /**
    open the file. mode bits: 1 = input, 2 = output, 4 = extend, 8 = optional, 0x80 = for removal.
    */

    public synchronized boolean open(int mode) throws RuntimeException {
        final String func = ".open(): ";
        // Mode bits: 1 input, 2 output, 4 extend, 8 optional, 0x80 for removal.
        boolean isExtend = (mode & VDB.READ_MODE_UPDATE) == VDB.READ_MODE_UPDATE;
        readable        = (mode & 1) == 1;
        writeable       = (mode & 2) == 2  ;
        forRemoval      = (mode & 0x80) == 128     ;
        // Local copy from the mode bit; the optional field is not consulted here.
        boolean optional = (mode & 8) == 8    ;
        
        // Input plus output is I-O; a mode with neither bit leaves the file CLOSED even when a
        // table is found.
        if (readable && writeable) {
            openMode = OPENMODE.OPEN_IO;
            readState = READSTATE.OPEN ;

        } else if (readable) {
            openMode = OPENMODE.OPEN_INPUT ;
            readState = READSTATE.OPEN ;
        } else if (writeable) {
            openMode = OPENMODE.OPEN_OUTPUT;
            readState = READSTATE.OPEN ;
        } else {
            openMode = OPENMODE.CLOSED;
            readState = READSTATE.CLOSED ;
        }
        
        // No index is current until the first read chooses one.
        currentKeyNumber = -1 ; // no current key
        
        // Output without input and without extend empties the table, any writeable open may create
        // it, and the removal bit drops it; e.g. mode 2 empties, mode 6 keeps the rows, mode 3
        // neither empties nor drops.
        if (!findTable(writeable && !readable &&!isExtend, writeable,  forRemoval)) {
            warning("open", "file missing and non optional open");
            // Status 35 is set whether or not the open is optional; optional only skips closing
            // the result set and the log line.
            setIOStatus(-35);
            readState = READSTATE.ERROR;
       if (! optional)  {
                closeResultSet();
                Logit(PGM +   ".open(): :file status=" + (fileStatus == null ? "NOT FOUND" : fileStatus.toText()) + ". ERROR! SQL table not found corresponding to file '" + getFilename() + "'", func);
       }
            return false;
        }
        if (sqlTableName == null) {
        setIOStatus(-90);
            Logit("file status=" + (fileStatus == null ? "ERROR_OTHER" : fileStatus.toText()) + ". ERROR! ASSIGN TO filename must correspond to a SQL table (e.g., file 'SYS1.MYUSER.CUSTOMERS.DAT' would have a CUSTOMERS table)   ASSIGN TO filename is '" + getFilename()+"'", func);
            return false;
        }      
        // Done after findTable because the per-table fetch parameter is named after sqlTableName.
        readTableFetchsize();
        if (LogSetup.IS_LOGGING)  {
            for (int i = 0; i < numberOfKeys ; i++) {
                LogSetup.LOGGER.fine("keyArray[" + i + "]: name=" + keyArray[i].getName() + ". recordPosition=" + keyArray[i].getRecordPosition() + ". length=" + keyArray[i].length());
            }
            LogSetup.LOGGER.fine(" To display sql column info: ");
    
            for (int i = 0; i< columns.size(); i++) {
                LogSetup.LOGGER.fine("SqlColumn " + i + " " + columns.get(i).toString() );
            }
        } else if (LOGVDB) {
            for (int i = 0; i < numberOfKeys ; i++) {
                // Skipped when every key slot is empty, because the message reads from the key
                // variable.
                if(!isAllNulls(keyArray))
                    System.out.println("keyArray[" + i + "]: name=" + keyArray[i].getName() + ". recordPosition=" + keyArray[i].getRecordPosition() + ". length=" + keyArray[i].length());
            }
            System.out.println(" To display sql column info: ");

            for (int i = 0; i< columns.size(); i++) {
                System.out.println("SqlColumn " + i + " " + columns.get(i).toString() );                
            }
            
        }
        
        // A successful open resets browsing, the status and the batch insert counter.
        browsing = false ;
        setIOStatus(0);
        batchInsertedRows = 0; // reset
        return true;
        
    }

    /**
     * True also for an empty array.
     */
    public static boolean isAllNulls(Variable[] array) {
        return Arrays.asList(array).stream().allMatch(o -> o == null);
    }

    /**
     * The static FETCHSIZE is read from DB-ROWS-TO-FETCH only while it is still -1; afterwards
     * every instance just copies it, and a bad number falls back to 1000.
     */
    private void setupDefaultAndGlobalFetchSize() {
        if (FETCHSIZE == -1) {
        	try {
        		String str = RuntimeEnvironment.getGlobalParameter("DB-ROWS-TO-FETCH");
                if (str != null){
                    FetchSize = FETCHSIZE = Integer.parseInt(str);
                } else {
                    FetchSize = FETCHSIZE = DEFAULT_FETCHSIZE;
                }
        	} catch (NumberFormatException e) {
                FetchSize = FETCHSIZE = DEFAULT_FETCHSIZE;
        	}
        } else {
            FetchSize = FETCHSIZE;
        }

    }

    /**
     * Overrides both the shared and the per-instance value at once.
     */
    public void resetDefaultAndGlobalFetchSize(int fetchSize) {
        FETCHSIZE = FetchSize = fetchSize;
    }
    
	/**
	 * A table setting such as DB-ROWS-TO-FETCH-CUSTOMERS for table customers overrides the shared
	 * FETCHSIZE too, so later tables without a setting of their own inherit it.
	 */
	private void readTableFetchsize(){
		// check if GLOBAL variable exists for specific table name
		try {
			String str = RuntimeEnvironment.getGlobalParameter("DB-ROWS-TO-FETCH-" + sqlTableName.toUpperCase());
			if(str != null) {
				FetchSize = FETCHSIZE = Integer.parseInt(str);
			} else {
				FetchSize = FETCHSIZE;
			}
		} catch(NumberFormatException e) {
			// set default buffer size if there is some problem reading global or converting it to int
			FETCHSIZE = DEFAULT_FETCHSIZE;
			FetchSize = DEFAULT_FETCHSIZE;
		}
	}
	
	/**
	 * Retries open() every half second until it succeeds or the time given in seconds has passed;
	 * e.g. 2 seconds sets the deadline 2000 ms after the start.
	 */
	public synchronized boolean openTimeoutSeconds(int mode, Numeric timeout) throws RuntimeException {
		mode = LockFile.transformOpenMode(mode);

		// The bits of this mask are cleared before the mode reaches open().
		int timeout_mask = 34603008; // normalize prohibited vdb.open() modes
    	mode &= ~timeout_mask;

		double seconds = timeout.toDouble();
		boolean success = false;
		long currentTime = System.currentTimeMillis();
		long finalTime = currentTime + (long) (seconds * 1000);
		do {
    		// The status is reset before every attempt, so the result of the last attempt is what
    		// remains.
    		setIOStatus(0);
    		success = open(mode);
    		if (success == false && System.currentTimeMillis() < finalTime) try {
    			Thread.sleep(500); // 0.5 second
    		} catch (Exception ex) {
    			// ignore exception
    		}
		} while (success == false && System.currentTimeMillis() < finalTime);
		return (success);
	}

	/**
	 *  Open file in the given mode, retrying up to the given number of extra attempts.
     *  Returns TRUE for success, FALSE for failure.
	 */
	public synchronized boolean openTimeoutRetries(int mode, Numeric timeout) throws RuntimeException {
		// The count is the number of extra attempts: 3 gives four opens with up to three
		// half-second pauses, and a negative count gives one open.
		mode = LockFile.transformOpenMode(mode);

		int timeout_mask = 34603008; // normalize prohibited vdb.open() modes
    	mode &= ~timeout_mask;

    	int attempts = timeout.toInt();
    	if (attempts < 0) attempts = 0;
    	++attempts;
		boolean success = false;
		do {
    		setIOStatus(0);
    		success = open(mode);
    		--attempts;
    		if (success == false && attempts > 0) try {
    			Thread.sleep(500); // 0.5 second
    		} catch (Exception ex) {
    			// ignore exception
    		}
		} while (success == false && attempts > 0);
		return (success);
	}
	
	/**
	 * Open file in the given mode, retrying until it succeeds.
	 * @return true if the file was opened successfully, else false
	 */
	public synchronized boolean openTimeoutRetries(int mode) throws RuntimeException {
		// Keeps calling open() every half second, with no limit, until it succeeds.
		mode = LockFile.transformOpenMode(mode);
		// Clears prohibited bits before the mode reaches open(), like the mask in the other two
		// variants.
		mode &= 0xfdefffff;
		boolean success = false;
		do {
    		setIOStatus(0);
    		success = open(mode);
    		if (success == false) try {
    			Thread.sleep(500); // 0.5 second
    		} catch (Exception ex) {
    			// ignore exception
    		}
		} while (success == false);
		return (success);
	}

	/**
	 * Close the file, without killing the instance.
	 * Returns TRUE for success, FALSE for failure
	 */
	public synchronized boolean close(int mode) throws RuntimeException {
		// Flushes queued batches, commits, closes cached and tracked statements, and releases or
		// closes the connection; the instance stays usable for another open().
		String func = ".close(): ";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.fine("In close(int). ");
		} else if (LOGVDB) {
			System.out.println("In close(int). ");
		}
		
		// Closing a file that is not open gives status 42 and does nothing else.
		if (isOpen(OPENMODE.CLOSED)) {
			setIOStatus(-42);
			readState=READSTATE.ERROR;
			Logit(PGM+".close(): ","Cannot close file '" + getFilteredFilename() + "' because it is already closed");
			return false;
		}
        
        try {
        	closeResultSet();
			// Rows still queued by batch insert mode are sent now; every row count must be exactly
			// 1.
			if(isBatchInsertMode() && batchPreparedStmt != null) {
				int[] executeBatchResult = batchPreparedStmt.executeBatch();
				for(int res : executeBatchResult) {
					if(res != 1) {
						throw new SQLException("At least one of the inserts in the batch updated more than 1 record, " +
								"which is not expected");
					}
				}
			}

			// Rewrites and deletes queued under the batching without cursors are sent here; the
			// summed row counts must equal the number queued.
			boolean isDisableCursorsLocal = isDisableCursorCompatible && DISABLE_SQLCURSORS;
			if(isDisableCursorsLocal && BATCH_UPDATE_THRESHOLD > 0) {
				if(deletePreparedStmt != null && deleteBuffer > 0) {
					int[] rowsUpdated = deletePreparedStmt.executeBatch();
					int totRowsDeleted = IntStream.of(rowsUpdated).sum();
					if(totRowsDeleted != deleteBuffer) {
						throw new SQLException("At least one of the deletes in the batch deleted more than 1 record, " +
								"which is not expected");
					}
					deleteBuffer = 0;
					deletePreparedStmt = null;
				}
				if(rewritePreparedStmt != null && rewriteBuffer > 0) {
					int[] rowsUpdated = rewritePreparedStmt.executeBatch();
					int totRowsUpdated = IntStream.of(rowsUpdated).sum();
					if(totRowsUpdated != rewriteBuffer) {
						throw new SQLException("At least one of the rewrites in the batch updated more than 1 record, " +
								"which is not expected");
					}
					rewriteBuffer = 0;
					rewritePreparedStmt = null;
				}
			}

			//Commit any pending work when auto commit is off
			if (!conn.getAutoCommit()){
				conn.commit();
			}

            // Cached statements belong to this open and are closed, so a later open prepares them
            // again.
            for(Map.Entry<String, PreparedStatement> stmt : keyToPreparedStatementMap.entrySet()) {
            	stmt.getValue().close();
            }
            
            keyToPreparedStatementMap.clear();

            // Closes any statement from the tracked factories that is still open.
            if (statementRegistry != null) {
            	int orphanedCount = statementRegistry.closeAllStatements();
            	if (orphanedCount > 0 && LogSetup.IS_LOGGING) {
            		LogSetup.LOGGER.warning("VDB close cleaned up " + orphanedCount + " orphaned statements");
            	}
            }
            
            //Only close the connection when ETP does not control it and it is no longer shared
            if (!ETPcontrolledConnection){            	
                // The share is dropped first; the connection is closed only when no other instance
                // still uses it.
                shared.unShare();
                if(!shared.isShared()) {
	                if (LogSetup.IS_LOGGING) {
	                    LogSetup.LOGGER.fine("Closing (not shared) " + toString(conn));
	    			} else if (LOGVDB) {
	                    System.out.println("Closing (not shared) " + toString(conn));
	    			}
	                conn.close();
	                conn = null;
                } else {
                    if (LogSetup.IS_LOGGING) {
                        LogSetup.LOGGER.fine("Not closing (shared connection)" + toString(conn));
                    } else if (LOGVDB) {
                        System.out.println("Not closing (shared connection)" + toString(conn));
                    }
                }
            } else {
                if (LogSetup.IS_LOGGING) {
                    if(conn != null && !conn.isClosed()) {
                        LogSetup.LOGGER.fine("Not closing (ETP controlled)" + toString(conn));
                    } else { 
                        LogSetup.LOGGER.fine("Not closing (already closed)");
                    }
        		} else if (LOGVDB) {
                    if(conn != null && !conn.isClosed()) {
                        System.out.println("Not closing (ETP controlled)" + toString(conn));
                    } else { 
                        System.out.println("Not closing (already closed)");
                    }
        		}        	
            }
        } catch (SQLException e) {
            // On any SQL failure the status becomes 35, and LogAndThrowException throws only when
            // THROWEXCEPTIONS is set.
            warning("close", "file missing and non optional open");
            closeResultSet();
            setIOStatus(-35);
			readState=READSTATE.ERROR;
            LogAndThrowException(PGM+".close(): : Cannot close table for '" + getFilteredFilename() + "' (table name " + sqlTableName 
							 + ") because " + e.getMessage(), false);
            return false;
        }  finally {
            // Runs on success and failure: this instance forgets the connection and table even
            // when it did not close them, so the next open() searches again.
            conn = null;
            sqlTableName = null;
            batchPreparedStmt = null;
        }
        readState=READSTATE.CLOSED;
        browsing = false;

        //If succeeds, set status to 0
        setIOStatus(0);
        return true;
    }
    
	// Delete the file's alternate key indexes and its table (or view)
    public boolean deleteFile()   {
        
    	
		// Drops the alternate indexes named <table>_aix_<key> for keys 1 and up, then the table,
		// or a view of that name when the table drop fails; the result is false when any step
		// failed and exceptions are turned off.
		if (conn == null) {
			//Connection is already closed
			return false;
		}
		String func = ".deleteFile(): ";
		boolean rc = true;
		//first drop the alternate key indexes
		for (int i=1;i<numberOfKeys;i++){
			Statement stmt = null;
			try{
				stmt = createTrackedStatement();
				// Index names follow the pattern createTable uses, e.g. CUSTOMERS_aix_idx10_8.
				String dropIndexStmt = "drop index " + sqlTableName + "_aix_" + keyNameArray[i];
				
				//For MySQL and SQL Server the drop index statement needs the table name as well.
				if((dbms == DBMS.MYSQL) || (dbms == DBMS.SQLSERVER)) {
					dropIndexStmt += (" on " + sqlTableName);
				}
				
				stmt.execute(dropIndexStmt);

				if (!conn.getAutoCommit()) {
					try {
						conn.commit();
					} catch (SQLException e2) {                    
						String why = e2.getMessage();
						if(LogSetup.IS_LOGGING) {
							LogSetup.LOGGER.finer(PGM+func+"SQLException=" + why);
						} else if(LOGVDB) {
				            System.out.println(PGM+func+"SQLException=" + why);
				        }
					}
				}
				// Leaves rc unchanged; only a failure below turns it false.
				rc = rc & true;
			} catch (SQLException f) {
				warning("deleteFile", "file missing and non optional open");
				closeResultSet();
				setIOStatus(-35);
				readState=READSTATE.ERROR;
				// Not forced: with THROWEXCEPTIONS set this throws and stops the loop, otherwise
				// the next index is tried.
				LogAndThrowException(PGM+func+": Cannot delete index " + sqlTableName
						+ "_" + "aix_" + keyNameArray[i]
						+ " for '" + getFilteredFilename() + "' (table name " + sqlTableName
						+ ") because " + f.getMessage(), false);
				rc = rc & false;
			}
		}
		Statement stmt = null;
		try {
			stmt = createTrackedStatement();
			stmt.execute("drop table " + sqlTableName + cascadeOption);
			
			//Clear cache entries for the dropped table
			VDBMetadataCache.clearTable(sqlTableName);
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.fine("Cleared cache entries for dropped table: " + sqlTableName);
			}

			if (!conn.getAutoCommit()){
				try {
					conn.commit();
				} catch (SQLException e2) {                    
					String why = e2.getMessage();
					if(LogSetup.IS_LOGGING) {
						LogSetup.LOGGER.finer(PGM+func+"SQLException=" + why);
					} else if(LOGVDB) {
						System.out.println(PGM+func+"SQLException=" + why);
					}
				}
			}
			rc = rc & true;
		} catch (SQLException e) {
			//not a table, so try dropping it as a view
			try {
				// The first statement is closed before a new one is made for the view attempt.
				if (stmt != null) stmt.close();
				stmt = createTrackedStatement();
				stmt.execute("drop view " + sqlTableName);
				
				//Clear cache entries for the dropped view
				VDBMetadataCache.clearTable(sqlTableName);
				if (LogSetup.IS_LOGGING) {
					LogSetup.LOGGER.fine("Cleared cache entries for dropped view: " + sqlTableName);
				}

				if (!conn.getAutoCommit()){
					try {
						conn.commit();
					} catch (SQLException e2) {                    
						String why = e2.getMessage();
						if(LogSetup.IS_LOGGING) {
							LogSetup.LOGGER.finer(PGM+func+"SQLException=" + why);
						} else if(LOGVDB) {
							System.out.println(PGM+func+"SQLException=" + why);
						}
					}
				}
				rc = rc & true;
			} catch (SQLException f) {
				warning("deleteFile", "file missing and non optional open");
				closeResultSet();
				setIOStatus(-35);
				readState=READSTATE.ERROR;
				// The message carries both the table error and the view error.
				LogAndThrowException(PGM+func+": Cannot delete table for '" + getFilteredFilename()
						+ "' (table/view name " + sqlTableName
						+ ") because '" + e.getMessage() + "' or '" + f.getMessage() + "'", false);
				rc &= false;
			}
		} finally {
			try {
				if (stmt != null) stmt.close();
			} catch (SQLException g) {
				//no close exception
			}
		}
		return rc;
    }

	/**
	 * Prefers the value of the file name variable, trims it, and returns null only when neither
	 * source is set.
	 */
	public String getFilename() {
		String filename = "";
		if (filenameVariable != null) {
			filename = filenameVariable.toString();
		} else {
			filename = assignTo;
		}
		if (filename != null){
			filename = filename.trim();
		}
		return filename;
	}
	
	/**
	 * Lowercases the name and keeps what follows the last ':' and then the last path separator,
	 * e.g. "/u/data/SYS1.CUST.DAT" gives "sys1.cust.dat", and "c:\data\cust.dat" on Windows gives
	 * "cust.dat".
	 */
	public String getFilteredFilename(){		
		String filename = "";
		if (filenameVariable != null) {
			filename = filenameVariable.toString().toLowerCase();
		} else {
			filename = assignTo.toLowerCase();
		}
		String[] path = filename.split(":");
		String[] ret;
		if(File.separator.equals("\\")) {
			// A backslash separator must be escaped because split takes a regular expression.
			ret = path[(path.length-1)].split("\\\\");	
		} else {
			ret = path[(path.length-1)].split(File.separator);	
		}
		
		return ret[(ret.length-1)];
	}
	
	public int getIdxFormat() {
		return idxFormat;
	}
	
	public void setKeyCompress(int factor) {
		keyCompression = factor;
	}

	public int getKeyCompress() {
		return keyCompression;
	}

	public void setDataCompress(int factor) {
		dataCompression = factor;
	}

	public int getDataCompress() {
		return dataCompression;
	}
	
	/**
	 * Sets data and key compression to factor 1.
	 */
	public void setDataCompression() {
		this.setDataCompression(1);
	}
    
    /**
     * One factor for both data and keys.
     */
    public void setDataCompression(int val) {
		this.setDataCompress(val);
		this.setKeyCompress(val);
	}
	
	public int getDataCompression() {
		return dataCompression;
	}
	
	
	public void setDataEncryption(boolean flag) {
		dataEncryption = flag;
	}
	
	public boolean getDataEncryption() {
		return dataEncryption;
	}
	
	/************** Initialization **************/

	private static boolean TECHECKED = false;
	
	private static final String UNKNOWN_DB_NAME = "unknown";
	
    /**
     * Loads the shared buffer size, fetch size and exception switch; the first two are read only
     * while unset and the switch only once per JVM, so later calls leave them as they are.
     */
    public synchronized boolean initFile() {
        // PERFORMING RUNTIME INITIALISATION HERE
    	if (BUFFSIZE <= 0){
			try {
				String str = RuntimeEnvironment.getGlobalParameter("DB-BUFFER-SIZE");
				if(str == null) {					
					BUFFSIZE = 1000; // default buffer size of 1000 if DB-BUFFER-SIZE is not defined in global
				} else {
					BUFFSIZE = Integer.parseInt(str);
					// A zero or negative setting is raised to 1, which commits after every
					// operation.
					if(BUFFSIZE <= 0) {
						BUFFSIZE = 1;
					}
				}				
			} catch(NumberFormatException e) {
				// set default buffer size if there is some problem reading global or converting it to int
				BUFFSIZE = 1000;
			}
    	}
    	setupDefaultAndGlobalFetchSize();
    	if(!TECHECKED){
    		String str = RuntimeEnvironment.getGlobalParameter("DB-EXCEPTIONS");
    		boolean value;
    		// Only an unset value or YES, TRUE, 1 or ON (case ignored) enables exceptions;
    		// anything else disables them.
    		if(str == null || 
				"YES".equalsIgnoreCase(str) || 
				"TRUE".equalsIgnoreCase(str) || 
				"1".equals(str) || 
				"ON".equalsIgnoreCase(str))
    			value = true; // "YES", "TRUE", or not specified;
    		else
    			value = false;	// anything else
    		
    		// Also marks the switch as checked.
    		ThrowExceptions(value);
    		TECHECKED = true;
    	}
    	return true;
    }

	// Create a list of possible SQL table names to use based on the array of strings passed.
    private void constructPossibleTableNames(String[] components) {
        // See if the last component is IDX or DAT. In which case we can
        // eliminate it from some of the combinations below
        boolean eliminateSuffix = (components.length > 1 && (("IDX").equalsIgnoreCase(components[components.length-1]) || ("DAT").equalsIgnoreCase(components[components.length-1])));

        // Figure out how big the list of names needs to be
        int cnt = 0;

        // 1. original library and file
        if ((eliminateSuffix && components.length == 4) ||
            (!eliminateSuffix && components.length == 3)) {
            // The dotted library.file form is counted only when exactly three parts remain after
            // an IDX or DAT suffix is set aside.
            cnt++;
        }

        // 2. all components joined
        cnt++;

        // 3. all components without the IDX/DAT suffix
        if (components.length > 2 && eliminateSuffix) {
            // The form without the suffix needs at least three parts including the suffix.
            cnt++;
        }

        // Candidates are ordered: all parts joined with '_', then the dotted form of the first
        // three, then all parts but the suffix joined with '_'; e.g. {DB,SCHEM,TBL,DAT} gives
        // DB_SCHEM_TBL_DAT, DB.SCHEM.TBL and DB_SCHEM_TBL, while {DB,SCHEM,TBL} gives DB_SCHEM_TBL
        // and DB.SCHEM.TBL.
        candidateSqlTableNames = new String[cnt];

        // Initialize candidate names
        cnt = 0;

        // 2. all components joined
        candidateSqlTableNames[cnt] = components[0];
        for (int i = 1; i < components.length; i++) {
            candidateSqlTableNames[cnt] += "_" + components[i];
        }
        cnt++;

        // 1. original library and file
        if ((eliminateSuffix && components.length == 4) ||
            (!eliminateSuffix && components.length == 3)) {
            candidateSqlTableNames[cnt] = components[0];
			// Only the first three components form the dotted name, which leaves the suffix out in
			// the four-part case.
			for (int i = 1; i < 3; i++) {
				candidateSqlTableNames[cnt] += "." + components[i];
			}
            cnt++;
        }

        // 3. all components without the IDX/DAT suffix
        if (components.length > 2 && eliminateSuffix) {
            candidateSqlTableNames[cnt] = components[0];
            for (int i = 1; i < components.length - 1; i++) {
                candidateSqlTableNames[cnt] += "_" + components[i];
            }
            cnt++;
        }
        
    }

	// set BuffSize - autocommit false then use the configured buffer size, otherwise set buffer size to 0
	private void setBuffering(Connection forThisConn){
		// check autocommit -- if false;
		try {
			// Auto-commit connections get no periodic commits; a failing check is treated the same
			// way.
			if(forThisConn.getAutoCommit()) {
				BuffSize = 0;
			} else {
				BuffSize = BUFFSIZE;
			}

		} catch (SQLException e) {
			BuffSize = 0;
		}
	}

	/*
	 * If the table is found on the passed connection, the table name fields and conn are set
	 * and true is returned. Otherwise false is returned.
	 */
	private boolean findTableInConnection(String candidateTableName, Connection candidateConnection){
		// Looks the candidate up in the metadata cache, then in the database metadata: the name as
		// given, in upper case, then split at dots into schema.table or catalog.schema.table, as
		// given and in upper case; on success it sets the name fields and conn and returns true.
		Statement stmt = null;
		boolean ret = false;
		if(VDBMetadataCache.isEnabled()){
			try{
				String schema = candidateConnection.getSchema();
				// do requested table first
				VDBMetadataCache.TableMetadata cached = VDBMetadataCache.getTableMetadata(candidateConnection, null, schema, candidateTableName);
				// A cached entry answers without a database query, including a cached "does not
				// exist".
				if(cached != null){
					if(cached.exists == true){
						sqlTableName = cached.actualTableName;
						sqlCatalogName = cached.catalog;
						sqlSchemaName = cached.schema;
						conn = candidateConnection;
						if(LogSetup.IS_LOGGING)
							LogSetup.LOGGER.fine("Using cached metadata for table '" + sqlTableName + "'");
						return true;
					}else{
						// Here we skip checks, we know it doesn't exist
						return false;
					}
				}
				// do uppercase next
				cached = VDBMetadataCache.getTableMetadata(candidateConnection, null, schema, candidateTableName.toUpperCase());
				if(cached != null){
					if(cached.exists == true){
						sqlTableName = cached.actualTableName;
						sqlCatalogName = cached.catalog;
						sqlSchemaName = cached.schema;
						conn = candidateConnection;
						if(LogSetup.IS_LOGGING)
							LogSetup.LOGGER.fine("Using cached metadata for table '" + sqlTableName + "'");
						return true;
					}else{
						// Here we skip checks, we know it doesn't exist
						return false;
					}
				}
				
				// If this was of the format x.y.z do the x.y and x.y.z cases
				int posn1 = candidateTableName.indexOf('.');
				// Qualified forms are only tried in the cache when the name holds a dot after its
				// first character.
				if(posn1 > 0){
					String catalogPart = null;
					String schemaPart = null;
					String tablePart = null;
					int posn2 = candidateTableName.indexOf('.', posn1+1);
					// "cat.sch.tbl" splits into catalog cat, schema sch and table tbl; "sch.tbl"
					// gives schema sch and no catalog.
					if(posn2 > 0){
						catalogPart = candidateTableName.substring(0, posn1);
						schemaPart = candidateTableName.substring(posn1+1, posn2);
						tablePart = candidateTableName.substring(posn2+1);
					}else{
						schemaPart = candidateTableName.substring(0, posn1);
						tablePart = candidateTableName.substring(posn1+1);
					}
					// First lets look to see if we can find both parts as given
					cached = VDBMetadataCache.getTableMetadata(candidateConnection, catalogPart, schemaPart, tablePart);
					if(cached != null){
						if(cached.exists == false){
							return false;
						}else{
							sqlTableName = cached.actualTableName;
							sqlCatalogName = cached.catalog;
							sqlSchemaName = cached.schema;
							conn = candidateConnection;
							if(LogSetup.IS_LOGGING)
								LogSetup.LOGGER.fine("Using cached metadata for table '" + sqlTableName + "'");
							return true;
						}
					}
				}
			}catch(SQLException x){
				// A failing cache lookup is ignored and the metadata search below runs instead.
				;
			}
		}
		try{
			stmt = candidateConnection.createStatement();
			DatabaseMetaData databaseMetaData = candidateConnection.getMetaData();
			boolean found = false;
			boolean isAixOrPath = false;
			String tableNamePart = null;
			String catalogNamePart = null;
			String schemaNamePart = null;
			ResultSet dbmdResult = null;
			// Path and AIX both require views, so we'll keep the name matching logic once and use it for both.
			if( (dbmdResult = databaseMetaData.getTables(null, candidateConnection.getSchema(), candidateTableName, null)).next()){
				sqlTableName = candidateTableName;
				// Column 4 of a getTables row is TABLE_TYPE, so a VIEW match is recorded as an AIX
				// or PATH.
				isAixOrPath = "VIEW".equalsIgnoreCase(dbmdResult.getString(4));
				found = true;
				if(VDBMetadataCache.isEnabled())
					VDBMetadataCache.putTableMetadata(candidateConnection, null, candidateConnection.getSchema(), candidateTableName, 
							new VDBMetadataCache.TableMetadata(true, sqlTableName, isAixOrPath, null, candidateConnection.getSchema()));
			}else if( (dbmdResult = databaseMetaData.getTables(null, candidateConnection.getSchema(), candidateTableName.toUpperCase(), null)).next()){
				sqlTableName = candidateTableName.toUpperCase();
				isAixOrPath = "VIEW".equalsIgnoreCase(dbmdResult.getString(4));
				found = true;
				if(VDBMetadataCache.isEnabled())
					VDBMetadataCache.putTableMetadata(candidateConnection, null, candidateConnection.getSchema(), candidateTableName.toUpperCase(), 
							new VDBMetadataCache.TableMetadata(true, sqlTableName, isAixOrPath, null, candidateConnection.getSchema()));
			} else{
				// helpful optimization -- we know now that the table can't be found
				if(VDBMetadataCache.isEnabled()){
					// Both spellings are cached as missing, so the next open of the same name
					// skips these metadata queries.
					VDBMetadataCache.putTableMetadata(candidateConnection, null, candidateConnection.getSchema(), candidateTableName, 
							new VDBMetadataCache.TableMetadata(false, null, false, null, null));
					VDBMetadataCache.putTableMetadata(candidateConnection, null, candidateConnection.getSchema(), candidateTableName.toUpperCase(), 
							new VDBMetadataCache.TableMetadata(false, null, false, null, null));
				}
			// check for possible qualified names
				int posn1 = candidateTableName.indexOf('.');
				if(posn1 > 0){
					int posn2 = candidateTableName.indexOf('.', posn1+1);
					if(posn2 < 0){
						tableNamePart = candidateTableName.substring(posn1+1);
						catalogNamePart = null;
						schemaNamePart = candidateTableName.substring(0, posn1);
					}else{
						tableNamePart = candidateTableName.substring(posn2+1);
						schemaNamePart = candidateTableName.substring(posn1+1, posn2);
						catalogNamePart = candidateTableName.substring(0, posn1);
					}
					// The parts are tried exactly as written before their upper case versions.
					dbmdResult = databaseMetaData.getTables(catalogNamePart, schemaNamePart, tableNamePart, null);
					if( dbmdResult.next()){
						found = true;
						sqlCatalogName = catalogNamePart;
						sqlSchemaName = schemaNamePart;
						sqlTableName = tableNamePart;
						isAixOrPath = "VIEW".equalsIgnoreCase(dbmdResult.getString(4));
						if(VDBMetadataCache.isEnabled())
							VDBMetadataCache.putTableMetadata(candidateConnection, catalogNamePart, schemaNamePart, tableNamePart, 
									new VDBMetadataCache.TableMetadata(true, sqlTableName, isAixOrPath, catalogNamePart, schemaNamePart));
					}else{
						dbmdResult = databaseMetaData.getTables(catalogNamePart==null?null:catalogNamePart.toUpperCase(), schemaNamePart.toUpperCase(), tableNamePart.toUpperCase(), null);
						if( dbmdResult.next()){
							found = true;
							sqlCatalogName = catalogNamePart==null?null:catalogNamePart.toUpperCase();
							sqlSchemaName = schemaNamePart.toUpperCase();
							sqlTableName = tableNamePart.toUpperCase();
							isAixOrPath = "VIEW".equalsIgnoreCase(dbmdResult.getString(4));
							if(VDBMetadataCache.isEnabled())
								VDBMetadataCache.putTableMetadata(candidateConnection, sqlCatalogName, sqlSchemaName, sqlTableName, 
										new VDBMetadataCache.TableMetadata(true, sqlTableName, isAixOrPath, sqlCatalogName, sqlSchemaName));
						}else if(VDBMetadataCache.isEnabled()){
							// Only the triple as written is cached as missing.
							VDBMetadataCache.putTableMetadata(candidateConnection, catalogNamePart, schemaNamePart, tableNamePart, 
									new VDBMetadataCache.TableMetadata(false, null, false, null, null));
						}
					}
				}
			}
			
			if(found){
				conn = candidateConnection;
				if(LogSetup.IS_LOGGING && conn.getMetaData() != null ){
					LogSetup.LOGGER.fine("Using " + toString(conn) + (isAixOrPath?"for view ":"for table '") + sqlTableName + "'. ");
				}else if(LOGVDB && conn.getMetaData() != null ){
					System.out.println("Using " + toString(conn) + (isAixOrPath?"for view ":"for table '") + sqlTableName + "'. ");
				}
				ret = true;
			}else{
				// sqlTableName here is whatever an earlier step left, possibly null.
				if(LogSetup.IS_LOGGING)
					LogSetup.LOGGER.finer("Candidate table " + sqlTableName + " on " + toString(conn) +" not found.");
				else
					if(LOGVDB)
						System.out.println("Candidate table " + sqlTableName + " on " + toString(conn) +" not found.");
			}
		}catch(SQLException e){
			if(LogSetup.IS_LOGGING)
				LogSetup.LOGGER.finer("Candidate table " + sqlTableName + " on " + toString(conn) +" not found. SQLException=" + e.getMessage());
			else
				if(LOGVDB)
					System.out.println("Candidate table " + sqlTableName + " on " + toString(conn) +" not found. SQLException=" + e.getMessage());
		}finally{
			try{
				if(stmt != null)
					stmt.close();
				// A DB2 connection in manual commit with buffering is committed after the metadata
				// queries; BuffSize was set by setBuffering for this connection before the call.
				if( (BuffSize > 0) && !candidateConnection.getAutoCommit() &&
					(getConnectionName(candidateConnection).contains(("DB2")))){
					candidateConnection.commit();
				}
			}catch(SQLException x){
				;
			}
		}
		return ret;
	}
	
	/**
	 * Resolves conn and sqlTableName from the file name: with neither known it opens every
	 * configured connection, searches the candidate names, keeps one connection and closes the
	 * rest; with only the connection known it searches that one; with both known it only
	 * recomputes the buffering.
	 */
	private void findConnection(){
		String func = ".findConnection(): ";
		if(conn == null || sqlTableName == null){
			TreeMap<String, Connection> conns;
			// case 1.  We don't have a connection and don't have a table name
			if(conn == null){
				// if this is first open, determine connection info
				if(GlobalSqlConnections == null){
					// The connection configuration is read once per JVM and shared by all
					// instances.
					GlobalSqlConnections = new SqlConnections();
					GlobalSqlConnections.storeConnectionInfo();
				}
				// Works on a copy, so dropping entries below leaves the global configuration
				// intact.
				TreeMap<String,SqlConnectionInfo> conInfos = new TreeMap<String,SqlConnectionInfo>();			
				conInfos.putAll(GlobalSqlConnections.getConnections());
				if(conInfos.isEmpty()){
					warning("findConnection", "file missing and non optional open");
					closeResultSet();
					setIOStatus(-35);
					readState = READSTATE.ERROR;
					// Not forced: when exceptions are off, the search goes on with no connection
					// information.
					LogAndThrowException(PGM + ".findConnection(): :\nNo SQL connections information available \n" +
							"to map the VDB file '"+getFilteredFilename()+"' to a SQL table.\n" +
							"Use properties in the deploy.properties|deploy_settings file or system properties\n" +
							"on java command line to indicate data source names and connection info, e.g. \n" +
							"-Dsql.file.url=jdbc:postgres://localhost/mydb -Dsql.file.user=postgres \n" +
							"-Dsql.file.password=mYp-ss -Dsql.file.driver=org.postgresql.Driver\n", false);
				}
				/*
				 * If the first dot-separated part of the filtered filename names a known connection,
				 * only that connection is used and the remaining parts build the candidate table names.
				 * Otherwise all parts build the candidate table names.
				 */
				String dbTable = getFilteredFilename();
				// When the first dotted part names a configured connection, only that connection
				// is used and the part is dropped from the table name; e.g. "prod.cust.dat" with a
				// connection named prod searches only prod, for "cust_dat".
				String[] dsnComponents =  dbTable.split("\\.");
				int dsnRangeFrom = 0;
				Iterator<String> iter;
				// The get is an exact key match, while the pruning loop compares ignoring case.
				if(dsnComponents.length > 1 && conInfos.get(dsnComponents[0]) != null){
					iter = conInfos.keySet().iterator();
					while(iter.hasNext()){
						String anInfoName = iter.next();
						if(!dsnComponents[0].equalsIgnoreCase(anInfoName)){
							iter.remove();
						}
					}
					dsnRangeFrom++;
				}
				constructPossibleTableNames(Arrays.copyOfRange(dsnComponents, dsnRangeFrom, dsnComponents.length));
				// Opens a connection for every remaining configuration.
				conns = SqlConnections.openConnections(conInfos);
	    		if(LogSetup.IS_LOGGING)
	    			LogSetup.LOGGER.fine("conns.size()=" + conns.size());
	    		else
		    		if(LOGVDB)
		    			System.out.println("conns.size()=" + conns.size());
				if(conns.isEmpty()){
					warning("findConnection", "file missing and non optional open");
					closeResultSet();
					setIOStatus(-35);
					readState = READSTATE.ERROR;
					LogAndThrowException(PGM + ".findConnection(): : No SQL connections available " +
							"to map the VDB file '"+getFilteredFilename()+"' to a SQL table. " 
							+ SqlConnections.getConnectionErrors() + " ["+conInfos.toString()+"]", false);
					// Reached only when LogAndThrowException did not throw.
					conn = null;
					return;
				}
				// Forget the connection infos whose connections could not be opened
				if(conns.size() != conInfos.size()){
					Iterator<Map.Entry<String,Connection>> iterConn = conns.entrySet().iterator();
					Set<String> setInfos = conInfos.keySet();
					while(iterConn.hasNext()){
						Map.Entry<String,Connection> entryConn = iterConn.next();
						setInfos.remove(entryConn.getKey());
					}
					for(String aConnName : setInfos){
						GlobalSqlConnections.removeConnection(aConnName);
					}
				}
				// A connection named "file" is searched alone when it opened.
				Connection trial = conns.get("file");
				if(trial != null){
					setBuffering(trial);
					for(String candidateTableName: candidateSqlTableNames){
						if(findTableInConnection(candidateTableName, trial))
							break;
					}
				}else{
					// Otherwise connections are searched in the key order of the TreeMap, and the
					// first table match ends the search.
					Iterator<Map.Entry<String,Connection>> connIter = conns.entrySet().iterator();
					searchConnections:
					while(connIter.hasNext()){
						Connection candidateConnection = connIter.next().getValue();
						setBuffering(candidateConnection);
						for(String candidateTableName: candidateSqlTableNames){
							if(findTableInConnection(candidateTableName, candidateConnection))
								break searchConnections;
						}
					}

				}
				// When no table matched, the "file" connection or else the first one is kept with
				// sqlTableName still null, so createTable can make the table there.
				if(conn == null){
					conn = conns.get("file");
					if(conn == null)
						conn = conns.firstEntry().getValue();
					try {
						if(LogSetup.IS_LOGGING && conn.getMetaData() != null){
							LogSetup.LOGGER.fine("Using " + toString(conn) + "for table '" + sqlTableName + "'. ");
						}else if(LOGVDB && conn.getMetaData() != null){
							System.out.println("Using " + toString(conn) + "for table '" + sqlTableName + "'. ");
						}

					} catch (SQLException e) {
					}
				}
				// Every opened connection except the one kept is closed.
				Iterator<Map.Entry<String,Connection>> iter2 = conns.entrySet().iterator();
				while(iter2.hasNext()){
					Connection anotherConn = iter2.next().getValue();
					 try{
						 if((conn != anotherConn)){
							 if(LogSetup.IS_LOGGING)
								 LogSetup.LOGGER.fine("Closing " + toString(anotherConn));
							 else if(LOGVDB)
								 System.out.println("Closing " + toString(anotherConn));
							 anotherConn.close();
						 }
					 }catch(SQLException e){
						 ;
					 }
				}
			}else if(sqlTableName == null){
				// we have a connection, we just need the table.
				String[] DSNParts =  getFilteredFilename().split("\\.");
				// get possible table names
				constructPossibleTableNames(DSNParts);
				// use them
				setBuffering(conn);
				// Here all parts of the file name build the candidates; no connection name is
				// stripped off.
				for (String onePossibleTableName : candidateSqlTableNames) {
					if(findTableInConnection(onePossibleTableName, conn))
						break;
				}
			}
		}else{
			// Both are known, so only the commit interval is refreshed for the current connection.
			setBuffering(conn);
		}
	}

	/**
	 * Finds the connection and SQL table for this VDB file, determines the database settings,
	 * empties, removes, indexes or creates the table as requested and builds the 'columns' field.
	 * @param emptyIt
	 * @param createIt
	 * @param removeIt
	 * @return true if the table is ready for use
	 * @throws RuntimeException
	 */
	private synchronized boolean findTable(boolean emptyIt, boolean createIt, boolean removeIt) throws RuntimeException{
		// Steps run in a fixed order: connection and table, engine settings, empty or drop, add
		// missing key columns, create the table if none exists, add EBCDIC key columns, then read
		// the column list; any step failing ends with false.
		String func = ".findTable(): ";
		// Perform table search on current connections and open any connections that can map to the SQL file name
		findConnection();
		if(conn == null)
			return false;
		// conn is guaranteed to be non-null.  Use to determine databasename based on dbms and settings
        if( new DetermineDBNameAndSettings().invoke() )return false;

        // Must run before the create step: dropping sets sqlTableName to null, which lets
        // createTable build a fresh table in the same open.
        emptyOrRemoveTableIfRequired(emptyIt, removeIt, isEbcdicBinaryColumn());
		if( addIndexToExistingIfRequired(emptyIt, createIt, removeIt, isEbcdicBinaryColumn()) ) return false;
		// see if need to create the table
		if( createTable(createIt) ) return false;
        //  create an EBCDIC column if indicated
        if(isEbcdicBinaryColumn() && addEBCDICIndexColumn(emptyIt, createIt, removeIt) )
			return false;
		// Read last so that columns added by the earlier steps are included; the column order here
		// is the select and parameter order that all reads and writes rely on.
		columns = SqlColumn.getColumns(sqlTableName, conn, dbms, driverMajorVersion, !Utilities.isCurrentEnviromentCICS());
		// Status 90 means the table exists but no usable column mapping was found.
		if(columns == null){
			setIOStatus(-90);
			Logit("file status=" + (fileStatus==null?"ERROR_OTHER":fileStatus.toText())  + "  ERROR! SQL table mapping to VDB file could not be determined.  External filename is " + getFilename() + ". SQL Table name is " + sqlTableName, func);
			setIOStatus(-90);
			return false;
		}
		return true;
	}
	/**
	 * Adds an EBCDIC sortable binary column for every key that has no "ci_" column yet.
	 * The first added column gets a primary key constraint (plus an index on the ASCII key column),
	 * later ones get a plain index.
	 * Returns true when an error status was set.
	 */
	private boolean addEBCDICIndexColumn(boolean emptyIt,boolean createIt,boolean removeIt) {
		final String func=".addEBCDICIndexColumn(): ";

			Statement stmt = null;

			// Only works on an existing table and only when the open may create.
			if (conn != null  && sqlTableName != null) {  //conn can be null (CICS at start and not open) 
			
				 if (createIt==true) {
					String alterStr = "alter table " + sqlTableName + " ";
					int i = 0;
					int numAdded = 0;
					Vector<SqlColumn> allSqlCols = SqlColumn.getColumns(sqlTableName, conn,dbms,driverMajorVersion,Utilities.isCurrentEnviromentCICS()==false);
					String ebcdicKeyName = "";
	
					if (emptyIt == false && removeIt == false && createIt == false) { //open mode is {output, i-o}?
						warning("addEBCDICIndexColumn", "can't create a EBCIDIC column without open OUTPUT, I-O");
						closeResultSet();
						setIOStatus(-39);
						readState = READSTATE.ERROR;
						LogAndThrowException(
								PGM + func + ":  A " + "key column named '" + keyNameArray[0]
										+ "' matching the KEY IS COBOL element '" + keyArray[0].getName()
										+ "' length and record offsets was not found",
										false);
						return true;
					}
					// The first "ci_" column added gets the primary key constraint; every later
					// one gets a plain index.
					boolean primaryKeyCreated = false;
					if (allSqlCols.size() > 0) {
						for (i = 0; i < numberOfKeys; i++) {
							boolean found = false;
							for (SqlColumn aColumn : allSqlCols) {
								// A key counts as already present when some column starts with
								// "ci_" and ends with that key's name.
								if (aColumn.getName().toLowerCase().startsWith("ci_") &&
										aColumn.getName().toLowerCase().endsWith(keyNameArray[i].toLowerCase())) {
									found = true;
									break;
								}
							}
	
							if (found == false) {
								if (numAdded > 0) {
									alterStr += ", ";
								}
								if (isEbcdicBinaryColumn()) {
									// The column name comes from generateEbcdicIndexKeyName, e.g.
									// "ci_idx10_8", with the non-text part positions inserted for
									// ci_n names.
									ebcdicKeyName = generateEbcdicIndexKeyName(keyNameArray[i], primaryKeyColumn.equals(keyNameArray[i]));
									alterStr += "add " + ebcdicKeyName + " " +
											String.format(idxTypeName,getKeySize(keyArray[i])) + " not null";
								}
								// DB2 gets a default so that a not null column can be added to a
								// table that may hold rows.
								if (dbms == DBMS.DB2) {
									alterStr += " default 0";
								}
								alterStr += ";";
	
								try {
									stmt = createTrackedStatement();
									// Each missing key is added by its own alter statement.
									stmt.execute(alterStr);
									//add primary index field, let it fail if already there
									if (primaryKeyCreated) {
										// Later keys get an index named <table>_ci_<key>_index.
										String indexKey = "create index " + sqlTableName + "_ci_" + keyNameArray[i]
												+ "_index on " + sqlTableName + "(" + generateEbcdicIndexKeyName(keyNameArray[i], primaryKeyColumn.equals(keyNameArray[i])) + ")";
										stmt.execute(indexKey);
	
									} else {
										// The first added column becomes the primary key, and the
										// ASCII key column gets an index so that it can still be
										// searched.
										String primaryKeyStr = "alter table " + sqlTableName + " add constraint " + sqlTableName
												+ "_ci_" + keyNameArray[i] + "_pk primary key  (" + generateEbcdicIndexKeyName(keyNameArray[i], primaryKeyColumn.equals(keyNameArray[i])) + ")";
										stmt.execute(primaryKeyStr);
										//still need the ASCII primary key value index queryable
										String indexASCIIKeyIdx = "create index " + sqlTableName + "_" +
												keyNameArray[i] + "_index on " + sqlTableName + "(" + keyNameArray[i] + ")";
										stmt.execute(indexASCIIKeyIdx);
										primaryKeyCreated = true;
									}
	
									// Restarted for the next key's alter statement.
									alterStr = "alter table " + sqlTableName + " ";
								} catch (SQLException e) {
									warning("addEBCDICIndexColumn", "file missing and non optional open");
									closeResultSet();
									setIOStatus(-35);
									readState = READSTATE.ERROR;
									LogAndThrowException(
											PGM + func + ": Cannot create new EBCIDIC column " + "for '" + getFilteredFilename()
											+ "' (table name " + sqlTableName + ") because " + e.getMessage(),
											false);
									return true;
								} finally {
									// Commits and clears the cached table metadata after each key,
									// whether its statements succeeded or not.
									try {
										stmt.close();
	
										if (conn.getAutoCommit() == false) {
											conn.commit();
										}
	
										VDBMetadataCache.clearTable(sqlTableName); //table changed, metadata will be wrong, clear cache
										if (LogSetup.IS_LOGGING) {
											LogSetup.LOGGER.fine("Cleared cache entries after adding EBCDIC columns to table: " + sqlTableName);
										}
									} catch (Exception e) {
										String why = e.getMessage();
										if (LogSetup.IS_LOGGING) {
											LogSetup.LOGGER.finer(PGM + func + "SQLException=" + why);
										}
										else
											if (LOGVDB)
												System.out.println(PGM + func + "SQLException=" + why);
									}
								}
							} 
						}
					}
					
				 }
			} 
			
			return false;
	}

	/**
	 * Runs one SQL statement of the caller on this file's connection and commits it; false for a
	 * blank statement, no connection or any SQL error.
	 */
	public boolean execSQL(String sqlStmt) { 

		Statement stmt = null;

		// May open connections and resolve a table as open() would.
		findConnection();  // if we are outside any transaction scope
		if (conn == null || sqlStmt == null || sqlStmt.trim().isEmpty()) return false;

		if ( conn != null) {
			try {
				stmt = createTrackedStatement();
				stmt.execute(sqlStmt);
				stmt.close();
				try {
					if (conn.getAutoCommit() == false) {
						conn.commit();
					}
					return true;
				}
				catch(SQLException e) {
					System.out.println("SQLException=" + e.getMessage());
					return false;
				}
			} catch (SQLException e) {
				System.out.println("SQLException=" + e.getMessage());
				return false;
			}
		}
		
		return false;
	}

	/**
	 * Returns true when the file still has no table afterwards (error) and false when one exists
	 * or was created.
	 */
	private boolean createTable(boolean createIt) {
		final String func=".createTable(): ";

			Statement stmt = null;
			String stmtStr;
			int j, k;
			String why = "";

			// Only acts when the search found a connection but no table.
			if (conn != null  && sqlTableName == null) {  //conn can be null (CICS at start and not open) 
			
				 if (createIt==true) {
					j = 0;
					// Tries the candidate names in order and stops at the first that can be
					// created.
					while (sqlTableName == null && j < candidateSqlTableNames.length) {
						String dbTable = candidateSqlTableNames[j++];
						try {
												
							//CREATE TABLE
							if (recordTo > blobTypeMaxSize || dbms==DBMS.SQLSERVER) {
								// Records above blobTypeMaxSize, and every DBMS.SQLSERVER table,
								// use the unsized maximum type for the data column.
								stmtStr = "create table " + dbTable + " (data " + blobTypeNameMax;
							} else {
								// E.g. a DB2 type "varchar(%d) for bit data" with recordTo 200
								// becomes varchar(200) for bit data; a pattern without %d ignores
								// the size.
								stmtStr = "create table " + dbTable + " (data " + String.format(blobTypeName,recordTo * blobTypeMultiplier);
							}
	
							for (k = 0; k < numberOfKeys; k++) {
								String idxFinalTypeName=null;
								// A key slot without a variable keeps the unformatted type name.
								if (keyArray[k] == null) {
									idxFinalTypeName=idxTypeName;
								}
								else { 
									idxFinalTypeName=String.format(idxTypeName,getKeySize(keyArray[k]));
								}
								stmtStr += ", " + keyNameArray[k] + " "
										+ idxFinalTypeName;
	
								// With EBCDIC key columns the constraint goes on the "ci_" column
								// instead, added later by addEBCDICIndexColumn.
								if (primaryKeyColumn.equals(keyNameArray[k]) && !isEbcdicBinaryColumn()) {
									stmtStr += this.notNullPrimaryKeyOption;
								}
							}
							// The table holds the data column followed by one column per key, in
							// key order.
							stmtStr += ")";
	
							stmt = createTrackedStatement();
							stmt.execute(stmtStr);
	
							stmt.close();
	
							try {
								if (conn.getAutoCommit() == false) {
									conn.commit();
								}
							} catch (SQLException e) {
								why = e.getMessage();
								if (LogSetup.IS_LOGGING) {
									LogSetup.LOGGER.finer(PGM + func + "SQLException=" + why);
								} else {
									if (LOGVDB) {
										System.out.println(PGM + func + "SQLException=" + why);
									}
								}
							}
							//Table created, start adding to it
							sqlTableName = dbTable; //won't be null next time in
							// Any cached "does not exist" for the new name must be dropped.
							VDBMetadataCache.clearTable(sqlTableName); //table changed, metadata will be wrong, clear cache
							if (LogSetup.IS_LOGGING) {
								LogSetup.LOGGER.fine("Cleared cache entries after creating table: " + sqlTableName); 
							}							
	
							// Each key other than the primary key gets an index, unique unless it
							// was declared WITH DUPLICATES.
							for (k = 0; k < numberOfKeys; k++) {
								if (!keyNameArray[k].equalsIgnoreCase(primaryKeyColumn)) {
	
									String createIdxStr = "create ";
	
									if (!isKeyDuplicates[k]) {
										createIdxStr += "unique ";
									}
	
									createIdxStr += "index " + sqlTableName + "_aix_" + keyNameArray[k] + " on " + sqlTableName + "(" + keyNameArray[k] + ")" ;
	
									stmt.close();
									stmt = createTrackedStatement();
									stmt.execute(createIdxStr);
									stmt.close();
	
									try {
										if (conn.getAutoCommit() == false) {
											conn.commit();
										}
									} catch (SQLException e) {
										why = e.getMessage();
										if (LogSetup.IS_LOGGING) {
											LogSetup.LOGGER.finer(PGM + func + "SQLException=" + why);
										} else {
											if (LOGVDB) {
												System.out.println(PGM + func + "SQLException=" + why);
											}
										}
									}
								}
							}
							// Stops at the first candidate that worked.
							break;
						} catch (SQLException e) { // wrong name for non nullable columns or wrong BLOB type name
							why = e.getMessage();
							if (LogSetup.IS_LOGGING) {
								LogSetup.LOGGER.finer(PGM + func + "SQLException=" + why);
							} else {
								if (LOGVDB) {
									System.out.println(PGM + func + "SQLException=" + why);
								}
							}
							// A failed statement leaves a PostgreSQL transaction aborted, so it is
							// rolled back before the next candidate is tried.
							if (dbms==DBMS.POSTGRESQL) {
								//flush the failed transaction before trying the next table name
								if (LogSetup.IS_LOGGING) {
									LogSetup.LOGGER.finer(PGM + func + "RollBack issued in Postgresql to flush previous error");
								}
								try {
									conn.rollback();
								} catch (SQLException e1) {
									// ignored
								}
							}
						}					
					}
				 }
			}
			// Both branches return true; without the create bit, e.g. an INPUT open of a missing
			// table, the caller then reports the file as missing.
			if (sqlTableName == null) {
				if (createIt==true) {
					warning("findConnection", "file missing and non optional open");
					closeResultSet();
					setIOStatus(-35);
					readState = READSTATE.ERROR;
					LogAndThrowException(
							PGM + func + ": New SQL table for file '" + getFilteredFilename() + 
							"'  could not be created for OPEN FOR OUTPUT" +
							" in any DB connection because " + why,
							false); //return indication of error
					return true;
				}
				return true;
			}
			else {
				return false;
			}
			
	}

	// Adds missing alternate index columns to an existing table, fills them from the record data,
	// then indexes them and defines the AIX/PATH view.
	private boolean addIndexToExistingIfRequired(boolean emptyIt, boolean createIt, boolean removeIt, boolean isEbcdicBinaryColumnFlagOn) {

		// In a CICS environment the table is never altered here.
		if (Utilities.isCurrentEnviromentCICS()) return false;

		final String func=".addIndexToExistingIfRequired(): ";

			Statement stmt = null;
			Statement stmt2 = null;

			if (conn != null  && sqlTableName != null) {  //conn can be null (CICS at start and not open) 
			
				 if (createIt==true) {
					String alterStr = "alter table " + sqlTableName + " ";
					int k,i;
					int numAdded = 0;
					Vector<SqlColumn> addedColumns = new Vector<SqlColumn>();
					Vector<SqlColumn> allSqlCols = SqlColumn.getColumns(sqlTableName, conn,dbms,driverMajorVersion,Utilities.isCurrentEnviromentCICS()==false);

					// Every key whose name has no column yet gets one, unless EBCDIC key columns
					// are in use.
					for (k = 0; k < numberOfKeys; k++) {
						boolean found = false;
						for (SqlColumn aColumn : allSqlCols) {
							if (keyNameArray[k].equalsIgnoreCase(aColumn.getName())) {
								found = true;
								break;
							}
						}

						if (found == false && isEbcdicBinaryColumnFlagOn==false) {
							if (emptyIt == false && removeIt == false && createIt == false)  
							{
								warning("addIndexToExistingIfRequired", "can't create a new index without open OUTPUT, I-O");
								closeResultSet();
								setIOStatus(-39);
								readState = READSTATE.ERROR;
								LogAndThrowException(
										PGM + func + ":  A " + "key column named '" + keyNameArray[k]
												+ "' matching the KEY IS COBOL element '" + keyArray[k].getName()
												+ "' length and record offsets was not found",
												false);
								return true;
							}
							//guaranteed new ALT IDX. 
							if (numAdded > 0) {
								alterStr += ", ";
							}
							// All missing columns are collected into one alter statement.
							alterStr += "add " + keyNameArray[k] + " " + 
									String.format(idxTypeName,this.getKeySize(keyArray[k]));
							//add physical BLOB key
							//break the key column name up into offset/length components so it can be populated
							int len = 0;
							int off = 0;
							// The name after its first three characters lists "offset_length"
							// parts joined by "__": "idx10_8" gives offset 10 and length 8, while
							// "idx0_4__20_6" gives length 10 with the offset left at 0.
							String keyComponents[]=keyNameArray[k].substring(3).split("__");
							for (String aKeyComponent : keyComponents) {
								String[] aLenOff=aKeyComponent.split("_");

								try {
									if (keyComponents.length==1) {
										off=Integer.parseInt(aLenOff[0]);
									}
									len+=Integer.parseInt(aLenOff[1]);
								}
								catch(NumberFormatException e) {
									// Parts that do not parse are skipped.
									continue;
								}
							}
						
							// A name without a usable length gets no column description and no
							// buffer.
							if (len != 0) {
								// create SqlColumn so we have the right key info
								addedColumns.add(new SqlColumn(keyNameArray[k], 
										off,
										len,
										0,
										k,// position in key
										len,
										String.format(idxTypeName,getKeySize(keyArray[k])),sqlTableName)
								);
	
								// The key buffer is sized from the parsed length.
								keyBuffers[k] = new byte[len]; // since we know the size, put is it here.
								numAdded++;    
							}
						}

					}

					if (numAdded>0) {
						try {
							stmt = createTrackedStatement();
	
							// Adds all missing key columns in one statement.
							stmt.execute(alterStr);
	
						} catch (SQLException e) {
							warning("addIndexToExistingIfRequired", "file missing and non optional open");
							closeResultSet();
							setIOStatus(-35);
							readState = READSTATE.ERROR;
							LogAndThrowException(
									PGM + func + ": Cannot create new alternate index " + "for '" + getFilteredFilename()
									+ "' (table name " + sqlTableName + ") because " + e.getMessage(),
									false);
							return true;
						} finally {
							try {
								stmt.close();
	
								if (conn.getAutoCommit() == false) {
									conn.commit();
								}
	
								VDBMetadataCache.clearTable(sqlTableName); //table changed, metadata will be wrong, clear cache
								if (LogSetup.IS_LOGGING) {
									LogSetup.LOGGER.fine("Cleared cache entries after adding AIX columns to table: " + sqlTableName); 
								}	
							} catch (Exception e) {
								String why = e.getMessage();
								if (LogSetup.IS_LOGGING) {
									LogSetup.LOGGER.finer(PGM + func + "SQLException=" + why);
								}
								else
									if (LOGVDB)
										System.out.println(PGM + func + "SQLException=" + why);
							}
						}
						//now update with data
	
						try {
							// Every existing row is read through an updatable result set and its
							// new key columns are filled from the data column.
							if (columns == null) {
								columns = SqlColumn.getColumns(sqlTableName, conn,dbms,driverMajorVersion,Utilities.isCurrentEnviromentCICS()==false);
							}
							StringBuffer colList = new StringBuffer();
	
							for (i = 0; i < columns.size(); i++) {
								if (i > 0) {
									colList.append(",");
								}
								colList.append(columns.get(i).getName());
							}
	
							String selectStr = "select " + colList.toString() + " from " + sqlTableName;
							ResultSet allRecords;
	
							// DBMS.SPLICE gets a default statement; every other engine a
							// scrollable updatable one so that updateRow can be used.
							if (dbms == DBMS.SPLICE) { // default statement type for Splice
								stmt2 = createTrackedStatement();
							} else {
								stmt2 = createTrackedStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
							}
							allRecords = stmt2.executeQuery(selectStr);
	
							while (allRecords.next()) {
	
								byte[] data = allRecords.getBytes("data");
	
								for (SqlColumn aColumn : addedColumns) {
	
									byte[] key = new byte[aColumn.getLength()];
	
									// Copies the key bytes out of the stored record as the
									// column's offsets and lengths describe.
									for (int j = 0; j < aColumn.getComponentCount(); j++) {
										System.arraycopy(data, aColumn.getOffset(j), key, 0, aColumn.getLength(j));
									}
									allRecords.updateBytes(aColumn.getName(), key);
	
								}
	
								allRecords.updateRow();
	
								// Commits every BuffSize rows while back-filling.
								if (BuffSize > 0 && ((buffering++ % BuffSize) == 0)) {
									if (conn.getAutoCommit() == false) {
										conn.commit();
									}
								}
							}
						} catch (SQLException e) {
							warning("addIndexToExistingIfRequired", "file missing and non optional open");
							closeResultSet();
							setIOStatus(-35);
							readState = READSTATE.ERROR;
							LogAndThrowException(
									PGM + func + ": Cannot load new alternate index " + "for '" + getFilteredFilename()
									+ "' (table name " + sqlTableName + ") because " + e.getMessage(),
									false);
							return true;
						} finally {
							try {
								stmt2.close();  // close statement and its result set
								if ((BuffSize > 0) && (conn.getAutoCommit() == false)) {
									conn.commit();
								}
							} catch (Exception e) {
							}
	
						}
						
						// Indexes are built only after the back-fill, so a unique index is checked
						// against the filled values.
						try { //now and only now build the alternate index once data is added
							for (SqlColumn aColumn : addedColumns) {
								String createIdxStr = "create ";
								for (k = 0; k< numberOfKeys; k++) {
									// The unique flag is found by matching the column name to a
									// key name.
									if (keyNameArray[k].equals(aColumn.getName())) {
										if (!isKeyDuplicates[k]) {
											createIdxStr += "unique ";
										}
										break;
									}
								}
	
								createIdxStr += "index " + sqlTableName + "_aix_" + aColumn.getName() + " on " + sqlTableName + "(" + aColumn.getName() + ")" ;
								stmt.close();
	
								stmt = createTrackedStatement();
								stmt.execute(createIdxStr);
								stmt.close();
								try {
									if (conn.getAutoCommit() == false) {
										conn.commit();
									}
								} catch (Exception e) {
								}
								
								//Create PATH/AIX definition
								
								try { 
									// Defines the AIX or PATH view ordered by the new key column;
									// a failure here only logs a warning.
									if (aixOrPathName != null) {
										createIdxStr = "create view " + aixOrPathName + " as select " + 
												topClause +
												" * from " + sqlTableName + " order by " + aColumn.getName() + " asc";
										stmt = createTrackedStatement();
										stmt.execute(createIdxStr);
										stmt.close();
										try {
											if (conn.getAutoCommit() == false) {
												conn.commit();
											}
										} catch (Exception e) {
										}
									}
								}
								catch(SQLException e) {
									warning("addIndexToExistingIfRequired", "cannot define AIX or PATH name '" + aixOrPathName + "' as a VIEW on the base cluster TABLE");
								}
							}
							return false;
						} catch (SQLException e) {
							warning("addIndexToExistingIfRequired", "file missing and non optional open");
							closeResultSet();
							setIOStatus(-35);
							readState = READSTATE.ERROR;
							LogAndThrowException(
									PGM + func + ": Cannot create index " + "for '" + getFilteredFilename()
									+ "' (table name " + sqlTableName + ") because " + e.getMessage(),
									false);
							return true;
						}
					}
					
					// With no key column missing, the PATH view is created when it does not exist
					// yet, under a savepoint that a failure rolls back.
					if (aixOrPathName != null) {	//create PATH view if it does not exist yet
												 //done under a savepoint so a failure can be rolled back
						Savepoint save=null;
						try {
							// Looks the name up in any catalog and schema.
							if (doesTableExist(conn,aixOrPathName)==false) {
								save = conn.setSavepoint();

								if (columns == null) {
									columns = SqlColumn.getColumns(sqlTableName, conn,dbms,driverMajorVersion,Utilities.isCurrentEnviromentCICS()==false);
								}
								StringBuffer viewColList = new StringBuffer();
		
								for (i = 0; i < columns.size(); i++) {
									if (i > 0) {
										viewColList.append(",");
									}
									viewColList.append(columns.get(i).getName());
								}
								String createIdxStr = "create view " + aixOrPathName + " as select " + viewColList.toString()
										+ " from " + sqlTableName;
								stmt = createTrackedStatement();
								stmt.execute(createIdxStr);
								stmt.close();
								try {
									if (conn.getAutoCommit() == false) {
										conn.commit();
									}
								} catch (Exception e) {
									String why = e.getMessage();
									if (LogSetup.IS_LOGGING) {
										LogSetup.LOGGER.finer(PGM + func + "SQLException=" + why);
									}
									else
										if (LOGVDB)
											System.out.println(PGM + func + "SQLException=" + why);
								}
							}
							return false;
						}
						catch(SQLException e) {
							if(save!=null) {
								try {
									conn.rollback(save);
								} catch (SQLException e1) {
									warning("The rollback to savepoint is not successful", e1.getMessage());
								}
							}
							warning("addIndexToExistingIfRequired", "cannot define PATH name '" + aixOrPathName + "' as a VIEW on the VIEW created for the alternate index (" + e.getMessage() + ")" );
							return false;
						}					
					}
				 }
			} 
			
			return false;
	}
	
	/* Check if the table exists in this db */
	   private boolean doesTableExist(final Connection connection, final String actualTableName) throws SQLException {
	        // Matches the name exactly as given, in any catalog and schema; the result set is
	        // closed by the try block.
	        try (ResultSet tables = connection.getMetaData().getTables(null, null, actualTableName, null)) {
	            return tables.next();
	        }
	    }
	
	/*
	 * Empty or drop the table when requested
	 */
	private void emptyOrRemoveTableIfRequired(boolean emptyIt,boolean removeIt, boolean isEbcdicBinaryColumnFlagOn)  {
		
		String func = ".emptyOrRemoveTableIfRequired(): ";

		// Runs only when removing or emptying an existing table.
		if (conn != null && sqlTableName != null && ((removeIt) | (emptyIt))) {
			try {
				try ( Statement drop = createTrackedStatement()) {
					// Drop wins over empty; afterwards sqlTableName is null so createTable can
					// make a new table.
					if (removeIt) { 
						
						// Drop the table
						drop.execute("drop table " + sqlTableName + cascadeOption);
						
						// Clear metadata cache entries for this table since it's being dropped
						VDBMetadataCache.clearTable(sqlTableName);
						if (LogSetup.IS_LOGGING) {
							LogSetup.LOGGER.fine("Cleared cache entries for removed table: " + sqlTableName);
						}
						
						// Done with the table
						sqlTableName = null;
						
					} else if (emptyIt) {
						
						// Without the EBCDIC key column the table is dropped instead of truncated, so it gets recreated
						boolean checkReallyNeedsNewTable = false;
						
						if (isEbcdicBinaryColumnFlagOn) {
							// In EBCDIC mode a table without the "ci_" primary key column is
							// dropped and recreated instead of truncated, so the new table gets
							// that column.
							if (!doesEbcdicColumnExist(primaryKeyColumn)) {
								checkReallyNeedsNewTable = true;
							}
						}

						if (checkReallyNeedsNewTable) {
							drop.execute("drop table " + sqlTableName + cascadeOption);
							VDBMetadataCache.clearTable(sqlTableName);
							if (LogSetup.IS_LOGGING) {
								LogSetup.LOGGER.fine("Cleared cache entries for dropped/recreated table: " + sqlTableName);
							}
							sqlTableName = null;
						}	else {
							// Truncate the table data
							truncateTable(drop);
						}
					}	
				} catch (SQLException e) {
					String why = e.getMessage();
					if (LogSetup.IS_LOGGING) {
						LogSetup.LOGGER.finer(PGM+func+"SQLException="+why);
					} else if (LOGVDB){
						System.out.println(PGM+func+"SQLException="+why);
					}
				}
			} finally {
				// Commits whatever happened, including when the drop or truncate failed.
				try {
					if (!conn.getAutoCommit()) {
						conn.commit();
					}
				} catch (SQLException e) {
					String why = e.getMessage();
					if (LogSetup.IS_LOGGING) {
						LogSetup.LOGGER.finer(PGM+func+"SQLException="+why);
					} else if (LOGVDB){
						System.out.println(PGM+func+"SQLException="+why);
					}
				}
			} 
		}
	}
	
	/*
	 * Empty the table; DB2 drivers need "immediate"
	 */
	private void truncateTable(Statement stmt) throws SQLException {
		String query;
		query = "truncate table " + sqlTableName;
    	// The dcb.db.driver property decides the DB2 suffix, not the engine found on the
    	// connection.
    	String driver = System.getProperty("dcb.db.driver");
    	if (driver != null) {
    	    if (driver.contains("db2")) {
    	    	query = query+ " immediate";
    	    }
    	}

		stmt.execute(query);
		
	}

	private int getKeySize(Variable key) {
		return key.getSize();
	}

	
	/*
	 * Close result set
	 */
	public void closeResultSet() {
		// Closes the open result set once and forgets it; the statement stays open for reuse and
		// errors are only logged.
		String func = ".closeResultSet(): ";
		if (resultSet != null) {
			try {
				if (!resultSet.isClosed()) {
					resultSet.close();
				}
			} catch (SQLException e) {
				String why = e.getMessage();
				if (LogSetup.IS_LOGGING) {
					LogSetup.LOGGER.finer(PGM+func+"SQLException="+why);
				} else if (LOGVDB){
					System.out.println(PGM+func+"SQLException="+why);
				}
			}
			resultSet = null;
		}
	}
	
	/*
	 * Move to the next or previous row, fetching a new page when needed
	 */
	private boolean paginationNextPrev(boolean doNext) throws SQLException {
		// Steps the browse cursor one row and refetches when the page ends. On DBMS.SQLSERVER
		// without cursors (and not EQ), result sets only move forward, so a page is resumed by
		// binding the key of the row that ended it; other engines move the cursor both ways and
		// turn pages by changing the offset.
		String func = ".paginationNextPrev(): ";

		boolean moreData = (resultSet != null);

		boolean isDisableCursorsLocal = isDisableCursorCompatible && DISABLE_SQLCURSORS;
		/* Capture the operator so we can deal with an EQ operand later */
		if (dbms == DBMS.SQLSERVER && isDisableCursorsLocal) {
			// The first operator seen is kept for this browse, because restarting a browse below
			// calls makeComparator with another mode.
			if (paginationOperator == null) {
				paginationOperator = operator;
			}
		} else {
			paginationOperator = operator;
		}

		// EQ reads take the common path, which ends at the end of the result set without paging.
		if (dbms == DBMS.SQLSERVER && isDisableCursorsLocal && !"EQ".equals(paginationOperator)) {
			if (moreData) {
				if (doNext) {
					if (direction < 0) {
						// Direction changed: restart the browse forwards
						startNextPrev(keyArray[currentKeyNumber], 1);
					}
					// Both directions read with next(), because a restarted query is already
					// sorted in the needed direction.
					moreData = resultSet.next();
				} else {
					if (direction > 0) {
						// Direction changed: restart the browse backwards and advance twice
						startNextPrev(keyArray[currentKeyNumber], -1);
						// After the restart its first row is the current record again, so it is
						// skipped.
						moreData = resultSet.next();
					}
					moreData = resultSet.next();
				}
			}
			if (!moreData) {
				// Without a page limit, the end of the result set is the end of data.
				if (paginationLimit > 0) {
					
					/*
					 * Re-positioning requires a re-fetch. Prefer first the end of page, second
					 * the last key, then the original key
					 */
					if (originalKey instanceof byte[]) {
						// The EBCDIC form of the original key is preferred over the raw one so
						// that "ci_" columns compare correctly.
						byte[] bytesToUse = null;
						if (endPageKeyBytes !=null) {
							bytesToUse = endPageKeyBytes;
						} else if (lastRowKeyBytes != null) {
							bytesToUse = lastRowKeyBytes;
						} else if (originalKeyEbcidic != null) {
							bytesToUse = originalKeyEbcidic;
						} else {
							bytesToUse = (byte[]) originalKey;
						}
						browseStmt.setBytes(1, bytesToUse);
						if (isUsingAlternateKey) {
							// Position the end of page for a secondary index based on the primary key
							if (Arrays.equals(prevKeyBytes, endPageKeyBytes)) {
								// When the previous row had the same alternate key as the page
								// end, duplicates straddle the page, so the query resumes from the
								// page-end primary key; otherwise a zero-filled primary key of the
								// same length is bound.
								browseStmt.setBytes(2, endPagePrimaryKeyBytes);
							} else {
								browseStmt.setBytes(2, new byte[keyArray[0].getBytes().length]);
							}
						} 
					} else if (originalKey instanceof Integer) {
						// An integer key without a page-end value means the last page was partial,
						// so there is no more data.
						if (endPageInt == null) {
							endPageKeyBytes = null;
							endPagePrimaryKeyBytes = null;
							prevKeyBytes = null;
							moreData = false;
							return moreData;
						}
						browseStmt.setInt(1, endPageInt);
					}
					// The markers are cleared because they described the page just finished.
					resultSet = browseStmt.executeQuery();
					endPageKeyBytes = null;
					endPagePrimaryKeyBytes = null;
					lastRowKeyBytes = null;
					prevKeyBytes = null;
					endPageInt = null;
					// Advance to the "more data" record
					if (doNext) {
						// With GE or LE the first row repeats the previous page's last row, which
						// was already returned.
						if ("GE".equals(paginationOperator) || "LE".equals(paginationOperator)) {
							
							// Second record, since first was equal to the previous end of page
							moreData = resultSet.next();
							if (moreData) {
								moreData = resultSet.next();
							}
						} else {
							// GT and LT exclude the bound row, so the first row is new.
							moreData = resultSet.next();
						}
					} else {
						moreData = resultSet.next();
					}
				}
			}
			if (moreData & !isUsingAlternateKey) {
				// Remember the last key read, only when not using an alternate key
				lastRowKeyBytes = resultSet.getBytes(keyNameArray[currentKeyNumber]);
			}
			
			if (paginationLimit > 0) {
				// The row at position paginationLimit ends the page; e.g. with 1000 the key of row
				// 1000 is kept as the start of the next fetch.
				if (resultSet.getRow() == paginationLimit) {
					if (originalKey instanceof byte[]) {
						endPageKeyBytes = resultSet.getBytes(keyNameArray[currentKeyNumber]);
						if (isUsingAlternateKey) {
							/* Position the end of page for a secondary index based on the primary key */
							endPagePrimaryKeyBytes = resultSet.getBytes(keyNameArray[0]);
							if (paginationLimit == 2) {
								System.err.println("warning-pagination limit too low, may result in dropped records");
							}
						}
					} else if (originalKey instanceof Integer) {
						endPageInt = resultSet.getInt(keyNameArray[currentKeyNumber]);
					}
				} else {
					if (isUsingAlternateKey) {
						// Remembered to detect duplicates that cross the page end.
						prevKeyBytes = resultSet.getBytes(keyNameArray[currentKeyNumber]);
					}
				}
			}
			if (doNext) {
				direction = 1;
			} else {
				direction = -1;
			}
		} else {

			/* Common code for all other DBMS or for JDBC compatible SQLSERVER */
			if (moreData) {
				// Scrollable result sets move either way.
				if (doNext) {
					moreData = resultSet.next();
				} else {
					moreData = resultSet.previous();
				}
			}
			if (!moreData && "EQ".equals(paginationOperator)) {
				return moreData;
			}
			if (!moreData) {
				if (paginationLimit > 0) {
					if (doNext) {
						// E.g. limit 1000 moves the offset from 0 to 1000 forward and from 1000
						// back to 0 backward; going back from 0 gives -1000 and stops with no
						// data.
						paginationOffset += paginationLimit;
					} else {
						paginationOffset -= paginationLimit;
						if (paginationOffset < 0) {
							return false;
						}
					}
					// The query is re-run with the original start key and the new offset.
					if (originalKey instanceof byte[]) {
						if (originalKeyEbcidic != null) {
							browseStmt.setBytes(1, originalKeyEbcidic);
						} else {
							browseStmt.setBytes(1, (byte[]) originalKey);
						}

					} else if (originalKey instanceof Integer) {
						browseStmt.setInt(1, (Integer)originalKey);
					}
					dbms.SetLimitandOffset(browseStmt,paginationLimit,paginationOffset);
					resultSet = browseStmt.executeQuery();
					if (doNext) {
						moreData = resultSet.next();
					} else {
						moreData = resultSet.previous();
					}
				}
			}
		}
		return moreData;
	}

	/* Record selection types */
	private enum WhichRecord {
		/**
		 * Each constant fills one slot of the three-row window from the current result set row:
		 * CURRENT fills record1, NEXT record2, PREVIOUS record0; column 1 is the data, column 2
		 * the primary key and column currentKeyNumber+2 the alternate key, following the columns
		 * list.
		 */
		CURRENT {
			@Override
			void resetRecordValues(VDB instance) {
				instance.record1 = null;
				instance.primeKey1 = null;
				instance.altKey1 = null;
			}
			@Override
			void getRecordData(VDB instance) throws SQLException {
				instance.record1 = instance.resultSet.getBytes(1);
			}
			@Override
			void getPrimeKey(VDB instance) throws SQLException {
				if (instance.dbms == DBMS.SPLICE) {
					// DBMS.SPLICE keys are read as character streams, so isEqual on them never
					// reports equal.
					instance.primeKey1 = instance.resultSet.getCharacterStream(2);
				} else { 
					instance.primeKey1 = instance.resultSet.getBytes(2);
				}
			}
			@Override
			void getRelativePrimeKey(VDB instance) throws SQLException {
				// Relative files keep their key as an Integer.
				instance.primeKey1 = instance.resultSet.getInt(2);
			}
			@Override
			void getAlternateKey(VDB instance) throws SQLException {
				if (instance.dbms == DBMS.SPLICE) {
					instance.altKey1 = instance.resultSet.getCharacterStream(instance.currentKeyNumber+2);
				} else {
					instance.altKey1 = instance.resultSet.getBytes(instance.currentKeyNumber+2);
				}
			}
		},
		NEXT {
			@Override
			void resetRecordValues(VDB instance) {
				instance.record2 = null;
				instance.primeKey2 = null;
				instance.altKey2 = null;
			}
			@Override
			void getRecordData(VDB instance) throws SQLException {
				instance.record2 = instance.resultSet.getBytes(1);
			}
			@Override
			void getPrimeKey(VDB instance) throws SQLException {
				if (instance.dbms == DBMS.SPLICE) {
					instance.primeKey2 = instance.resultSet.getCharacterStream(2);
				} else {
					instance.primeKey2 = instance.resultSet.getBytes(2);
				}
			}
			@Override
			void getRelativePrimeKey(VDB instance) throws SQLException {
				instance.primeKey2 = instance.resultSet.getInt(2);
			}
			@Override
			void getAlternateKey(VDB instance) throws SQLException {
				if (instance.dbms == DBMS.SPLICE) {
					instance.altKey2 = instance.resultSet.getCharacterStream(instance.currentKeyNumber+2);
				} else {
					instance.altKey2 = instance.resultSet.getBytes(instance.currentKeyNumber+2);
				}
			}
		},
		PREVIOUS {
			@Override
			void resetRecordValues(VDB instance) {
				instance.record0 = null;
			}
			@Override
			void getRecordData(VDB instance) throws SQLException {
				instance.record0 = instance.resultSet.getBytes(1);
			}
			@Override
			void getPrimeKey(VDB instance) throws SQLException {
				// assertVDB with true returns 0 and reports nothing, so this call does nothing for
				// the previous slot.
				instance.assertVDB(true, "getPrimeKey called on previous record, not expected");
			}
			@Override
			void getRelativePrimeKey(VDB instance) throws SQLException {
				// nothing
			}
			@Override
			void getAlternateKey(VDB instance) throws SQLException {
				instance.assertVDB(true, "getAlternateKey called on previous record, not expected");
			}
		};
	
		/**
		 * Each slot keeps its own data, primary key and alternate key fields.
		 */
		abstract void resetRecordValues(VDB instance);
		abstract void getRecordData(VDB instance) throws SQLException; 
		abstract void getPrimeKey(VDB instance) throws SQLException;
		abstract void getRelativePrimeKey(VDB instance) throws SQLException;
		abstract void getAlternateKey(VDB instance) throws SQLException;
	}

	/* Statements tracked by the statement registry */
    private Statement createTrackedStatement() throws SQLException {
    	// Wrapped so that close() can find and close statements left open.
    	Statement stmt = conn.createStatement();
    	return new TrackedStatement(stmt, statementRegistry);
    }

    private Statement createTrackedStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        Statement stmt = conn.createStatement(resultSetType, resultSetConcurrency);
        return new TrackedStatement(stmt, statementRegistry);
    }

    private PreparedStatement createTrackedPreparedStatement(String sql) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(sql);
        return new TrackedPreparedStatement(stmt, statementRegistry);
    }

    private PreparedStatement createTrackedPreparedStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
        return new TrackedPreparedStatement(stmt, statementRegistry);
    }

    private CallableStatement createTrackedCallableStatement(String sql) throws SQLException {
        CallableStatement stmt = conn.prepareCall(sql);
        return new TrackedCallableStatement(stmt, statementRegistry);
    }

	/*
	 * Retrieve one record; returns false and resets the record values if there is none
	 */
	private boolean retrieveOneRecord(boolean forward,WhichRecord whichRecord) throws SQLException {
		// Moves the cursor one row through paginationNextPrev and loads that row into the chosen
		// slot; without a row the slot is cleared and false is returned.
		if (paginationNextPrev(forward)) {
			/* Data retrieved */
			whichRecord.getRecordData(this);
			switch(this.fileType) {
				case INDEXED:
					whichRecord.getPrimeKey(this);
					// The alternate key is only read when the browse runs on an alternate index.
					if (this.currentKeyNumber > 0) {
						whichRecord.getAlternateKey(this);
					}
					break;
				case RELATIVE:
					whichRecord.getRelativePrimeKey(this);
					break;
				case SEQUENTIAL:
					// sequential files have no key
					this.primeKey1 = null;
					break;
				default: // should never occur
					assertVDB(false, "filetype unknown : " + this.fileType); 
					break;
			}
			return true;
		} else {
			// No next record marked as empty buffer
			whichRecord.resetRecordValues(this);
			return false;
		}
	}

    /*
     * Read the next or previous record and return the file status
     */
    public int advanceAndRetrieveData(boolean getNext) {
        // Returns 0, 2 for a following duplicate alternate key, or a negative status such as -10
        // at end of file and -23 for a missing record.
        return advanceAndRetrieveDataImpl(getNext, false);
    }

    public int advanceAndRetrieveData(boolean getNext, boolean genericFromKeyAllowed) {
        return advanceAndRetrieveDataImpl(getNext, genericFromKeyAllowed);
    }

    private int advanceAndRetrieveDataImpl(boolean getNext, boolean genericFromKeyAllowed) {
        String func = ".advanceAndRectrieveData(): ";
        // Read the next or previous record
        try {
            // A non-null result from the state machine is the final status; null means the slots
            // are loaded and the checks below decide.
            if (getNext) {
                Integer fs1 = getNextData();
                if (fs1 != null) return fs1;
            } else {
                Integer fs1 = getPrevData();
                if (fs1 != null) return fs1;
            }
        } catch (SQLException e) {
            this.readState = READSTATE.ERROR;
            closeResultSet();
            LogAndThrowException(PGM+".advanceAndRectrieveData(): : Cannot retrieve data into variable for '" + getFilteredFilename()  + "' (table name " + this.sqlTableName + ") because "+e.getMessage(),true);
            return -90;
        }

        // Use record data as a check for a missing record
        if (this.record1 == null) {
            // An empty current slot after a random read, with no previous row either, is a missing
            // record (23); otherwise it is end of file (10).
            if (this.record0 == null && (this.accessMode == ACCESSMODE.RANDOM || (this.accessMode == ACCESSMODE.DYNAMIC && isReadRandom)) ) {
                setIOStatus(-23); // Random read found no record
                this.readState = READSTATE.ERROR;
                warning("advanceAndRetrieveData", "invalid key, random record missing");
                return -23;
            } else {
                setIOStatus(-10);
                this.readState = READSTATE.ENDFILE;
            }
            return -10;
        }
        // A previous error was recorded
        if (this.readState == READSTATE.ERROR) {
            return -90;
        }
        // Generic read: stop once the record no longer matches the partial key
        if (this.generic && !genericFromKeyAllowed) {
            // Compares the bytes at the key's record position with the partial key; e.g. a 2-byte
            // generic key compares the record byte at the key position and the one after it.
            int len = ((byte[]) this.originalKey).length;
            byte[] tmp = new byte[len];
            System.arraycopy(this.record1,this.keyArray[this.currentKeyNumber].getRecordPosition(),tmp,0,len);
            if (!isEqual(this.originalKey, tmp)) {
                // End of file
                this.record1 = null;
                this.record0 = null;
                this.record2 = null;
                this.primeKey1 = null;
                this.primeKey2 = null;
                this.altKey1 = null;
                this.altKey2 = null;
                this.readState = READSTATE.ENDFILE;
                setIOStatus(-23);
                return -23;
            }
        }
        // Duplicate alternate key
        if (this.currentKeyNumber > 0) {
            // The look-ahead row carries the same alternate key as the current one, so status 02
            // tells the program that a duplicate follows.
            if (isEqual(this.altKey1,this.altKey2)) {
                setIOStatus(-2);
                return -2;
            }
        }
        setIOStatus(0);
        return 0;
    }

	/**
	 * getPrevData implements the READ PREV part of the state machine. Returns null when a record is available.
	 * @throws SQLException
	 */
	private Integer getPrevData() throws SQLException {
		// READ PREVIOUS step of the browse state machine. It moves the three-row window one row
		// back, re-querying with a descending or ascending statement from originalKey when the
		// result set runs out or runs the wrong way. It returns a status only when it finishes the
		// read itself; null leaves the decision to advanceAndRetrieveData.
		Integer ret = null;
		int fs;

		switch (readState) {
			// After START the first read must be READ NEXT; a READ PREVIOUS here is treated as an
			// internal error.
			case START_ASC:
				ret = null;
				readState = READSTATE.ERROR;
				assertVDB(false,
					"START_ASC state is entered into by VDBIndexedFile.start() before we know which direction from READ NEXT");
				break;

			case AFTER_START_ASC:
				// Restarts a descending (<=) browse from the original start key and loads it
				// through a recursive READ NEXT.
				if (operator.equals("GE") || operator.equals("EQ")) {
					if (originalKey instanceof byte[]) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) originalKey); // Restore the original key
					} else {
						keyArray[currentKeyNumber].fromInt((Integer) originalKey);
					}

					fs = startNextPrev(keyArray[currentKeyNumber], -1);
					// -10 or lower means end of data or an error.
					if (fs <= -10) {
						ret = fs;
						break; // Error or no record found
					}

					fs = advanceAndRetrieveData(true);
					if (fs >= -10) {
						readState = READSTATE.READPREV_DESC;
					}
					ret = fs;
					break;
				} else if (operator.equals("GT")) {
					// For GT the browse restarts from the current record's key, so the descending
					// reads begin at the current record.
					if (record1 == null) // No current record
					{
						setIOStatus(-10);
						ret = -10;
						readState = READSTATE.ENDFILE;
						break;

					}

					/* Reset the current position back to the current record's key */
					if (currentKeyNumber > 0) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) altKey1);
					} else if (primeKey1 instanceof byte[]) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) primeKey1);
					} else {
						keyArray[currentKeyNumber].fromInt((Integer) primeKey1);
					}
					fs = startNextPrev(keyArray[currentKeyNumber], -1);

					if (fs <= -10) {
						ret = fs;
						break; // Error or no record found
					}

					fs = advanceAndRetrieveData(true);
					if (fs >= -10) {
						readState = READSTATE.READPREV_DESC;
					}
					ret = fs;
					break;
				}
				// For other operators only the state changes.
				readState = READSTATE.READNEXT_ASC;
				break;

			case START_DESC:
				ret = null;
				readState = READSTATE.ERROR;
				assertVDB(false,
					"START_DESC state is entered into by VDBIndexedFile.start() before we know which direction from READ NEXT");
				break;

			case AFTER_START_DESC:
				// A descending START already runs the right way, so only the state changes.
				readState = READSTATE.READPREV_DESC;
				break;

			case OPEN:
				/* fill the keyArray values with low values */
				currentKeyNumber = 0;
				// A first READ PREVIOUS after open starts an ascending browse from low values of
				// the primary key, as a first READ NEXT does.
				keyArray[currentKeyNumber].moveLowValues();

				fs = startNextPrev(keyArray[currentKeyNumber], 1);
				if (fs < -2) {
					ret = fs;
					break;
				}

				fs = advanceAndRetrieveData(true);
				if (fs >= -2) {
					readState = READSTATE.READNEXT_ASC;
				} else {
					readState = READSTATE.ERROR;
				}
				ret = fs;
				break;

			// The cursor sits on the look-ahead row, so two steps back load the row before the
			// current one as the new current record.
			case READNEXT_ASC:
				/* Backtrack 2 records */
				retrieveOneRecord(false, WhichRecord.CURRENT);
				retrieveOneRecord(false, WhichRecord.CURRENT);
				// The start of the result set was passed, so a descending query below the original
				// key is run instead.
				if (record1 == null) {
					if (originalKey instanceof byte[]) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) originalKey); // Restore the original key
					} else {
						keyArray[currentKeyNumber].fromInt((Integer) originalKey);
					}

					// Mode -2 is "<", so the original key row itself is left out.
					fs = startNextPrev(keyArray[currentKeyNumber], -2);
					if (fs < -2) {
						ret = fs;
						break;
					}

					final boolean retrieveDataResult = retrieveOneRecord(true, WhichRecord.CURRENT);
					if (!retrieveDataResult) {
						setIOStatus(-10);
						ret = -10;
						readState = READSTATE.ENDFILE;
						break;
					}

					retrieveOneRecord(true, WhichRecord.NEXT);
					readState = READSTATE.READPREV_DESC;
				} else {
					// The row before the new current one becomes the look-ahead.
					retrieveOneRecord(false, WhichRecord.NEXT);
					readState = READSTATE.READPREV_ASC;
				}
				// No previous row is kept after a change of direction.
				record0 = null;
				ret = null;
				break;

			case READNEXT_DESC:
				// One step against the descending order loads the new current row.
				retrieveOneRecord(false, WhichRecord.CURRENT);
				if (record1 != null) {
					retrieveOneRecord(false, WhichRecord.NEXT);
					readState = READSTATE.READPREV_DESC;
					ret = null;
					break;
				} else {
					record2 = null;
					primeKey2 = null;
					altKey2 = null;
					/* Reset the current position */
					if (originalKey instanceof byte[]) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) originalKey); // Restore the original key
					} else {
						keyArray[currentKeyNumber].fromInt((Integer) originalKey);
					}

					if (operator.equals("LE")) {
						// LE re-queries with "<" and LT with "<=" from the original key.
						fs = startNextPrev(keyArray[currentKeyNumber], -2);
					} else if (operator.equals("LT")) {
						fs = startNextPrev(keyArray[currentKeyNumber], -1);
					} else {
						assertVDB(false, "something wrong with our state machine " + operator);
						fs = -90;
					}
					if (fs < -2) {
						setIOStatus(fs);
						readState = READSTATE.ERROR;
						ret = fs;
						break;
					}

					if (retrieveOneRecord(true, WhichRecord.CURRENT)) {
						retrieveOneRecord(true, WhichRecord.NEXT);
						ret = null;
						readState = READSTATE.READNEXT_DESC;
						break;
					}
					ret = null;
					readState = READSTATE.ENDFILE;
					break;
				}

			case READPREV_ASC:
				// Shifts the window one row: current becomes previous, look-ahead becomes current.
				record0 = record1;
				record1 = record2;
				primeKey1 = primeKey2;
				altKey1 = altKey2;
				if (record1 != null) {
					retrieveOneRecord(false, WhichRecord.NEXT);
					readState = READSTATE.READPREV_ASC;
					ret = null;
					break;
				} else {
					/* Reset the current position */
					if (originalKey instanceof byte[]) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) originalKey); // Restore the original key
					} else {
						keyArray[currentKeyNumber].fromInt((Integer) originalKey);
					}

					if (operator.equals("GE")) {
						// GE continues with "<" and GT with "<=", so the rows below the start key
						// follow.
						fs = startNextPrev(keyArray[currentKeyNumber], -2);
					} else if (operator.equals("GT")) {
						fs = startNextPrev(keyArray[currentKeyNumber], -1);
					} else {
						assertVDB(false, "something wrong with our state machine" + operator);
						fs = -90;
					}
					if (fs < -2) {
						setIOStatus(fs);
						readState = READSTATE.ERROR;
						ret = fs;
						break;
					}

					final boolean retrieveDataResult = retrieveOneRecord(true, WhichRecord.CURRENT);
					if (retrieveDataResult) {
						retrieveOneRecord(true, WhichRecord.NEXT);
						ret = null;
						readState = READSTATE.READPREV_DESC;
						break;
					} else {
						ret = null;
						readState = READSTATE.ENDFILE;
						break;
					}
				}

			case READPREV_DESC:
				// Same shift as READPREV_ASC, but the descending result set is read forward.
				record0 = record1;
				record1 = record2;
				primeKey1 = primeKey2;
				altKey1 = altKey2;
				if (record1 != null) {
					retrieveOneRecord(true, WhichRecord.NEXT);
					readState = READSTATE.READPREV_DESC;
					ret = null;
					break;
				} else {
					ret = null;
					readState = READSTATE.ENDFILE;
					break;
				}

			case READRAND:
				// Random reads only continue with READ NEXT.
				assertVDB(false, "READRAND should always be called with getNext==true " + readState);
				break;

			case ENDFILE:
				// End of file stays end of file for every further read.
				setIOStatus(-10);
				ret = -10;
				readState = READSTATE.ENDFILE;
				break;

			case CLOSED:
				// Reading a closed file gives 42 and moves into ERROR.
				setIOStatus(-42);
				ret = -42;
				readState = READSTATE.ERROR;
				warning("advanceAndRetrieveData", "invalid operation, file already closed");
				break;

			case ERROR:
				// ERROR is sticky: every further read returns 90 until a new START or open resets
				// the state.
				setIOStatus(-90);
				ret = -90;
				readState = READSTATE.ERROR;
				break;

			default:
				assertVDB(false, "other states are unexpected " + readState);
				ret = -90;
				break;
		}

		return ret;
	}

	/**
	 * getNextData implements the READ NEXT part of the state machine. Returns null when a record is available.
	 * @throws SQLException
	 */
	private Integer getNextData() throws java.sql.SQLException {
		// READ NEXT step of the same state machine: resolves a pending START, shifts the window
		// forward, and re-queries from originalKey when a descending result set has to be read
		// upwards; null means record1 holds the record to return.
		Integer ret = null;
		int fs;

		switch (readState) {
			case START_ASC:
				// Loads the first row and its look-ahead from the result set opened by
				// startNextPrev.
				prepareStartForAsc();
				break;

			case AFTER_START_ASC:
				// Only the state changes; the slots keep what the START step loaded.
				readState = READSTATE.READNEXT_ASC;
				ret = null;
				break;

			case START_DESC:
				prepareStartForDesc();
				break;

			case AFTER_START_DESC:
				// After a descending START, LE and EQ restart ascending (>=) from the original
				// key.
				if (operator.equals("LE") || operator.equals("EQ")) {
					if (originalKey instanceof byte[]) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) originalKey); // Restore the original key

					} else {
						keyArray[currentKeyNumber].fromInt((Integer) originalKey);
					}

					fs = startNextPrev(keyArray[currentKeyNumber], 1);
					if (fs <= -10) {
						ret = fs;
						break; // Error or no record found
					}

					fs = advanceAndRetrieveData(true);
					if (fs >= -10) {
						readState = READSTATE.READNEXT_ASC;
					}
					ret = null;
					break;
				} else if (operator.equals("LT")) {
					// LT restarts ascending from the current record's key.
					if (record1 == null) {
						setIOStatus(-10);
						ret = -10;
						readState = READSTATE.ENDFILE;
						break;
					}

					/* Position on the current record's key */
					if (currentKeyNumber > 0) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) altKey1);
					} else if (primeKey1 instanceof byte[]) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) primeKey1);
					} else {
						keyArray[currentKeyNumber].fromInt((Integer) primeKey1);
					}
					fs = startNextPrev(keyArray[currentKeyNumber], 1);
					if (fs <= -10) {
						ret = fs;
						break; // Error or no record found
					}

					fs = advanceAndRetrieveData(true);
					if (fs >= -10) {
						readState = READSTATE.READNEXT_ASC;
					}
					ret = null;
					break;
				}
				// Other operators keep the descending result set and read it backwards.
				readState = READSTATE.READNEXT_DESC;
				ret = null;
				break;

			case OPEN: // Open, but not after start; a READ NEXT may be the first operation
				// A READ NEXT without START browses the primary key from low values.
				currentKeyNumber = 0;

				// After a delete the key is kept, so the browse resumes from the deleted record's
				// key; the flag is used up.
				if (!resultSetInvalidated)
					keyArray[currentKeyNumber].moveLowValues();
				else
					resultSetInvalidated = false;

				/* Get the first record */
				fs = startNextPrev(keyArray[currentKeyNumber], 1);
				// Only statuses above -2 count as success here.
				if (fs < -2) {
					ret = fs;
					break;
				}

				fs = advanceAndRetrieveData(true);
				if (fs >= -2) {
					readState = READSTATE.READNEXT_ASC;
				} else {
					readState = READSTATE.ERROR;
				}
				ret = fs;
				break;

			case READNEXT_ASC:
				// Shifts the window one row forward: current to previous, look-ahead to current.
				record0 = record1;
				record1 = record2;
				primeKey1 = primeKey2;
				altKey1 = altKey2;
				if (record1 != null) {
					// Fetches the next look-ahead in the same direction.
					retrieveOneRecord(true, WhichRecord.NEXT);
					readState = READSTATE.READNEXT_ASC;
					ret = null;
					break;
				} else {
					// No more rows: the current slot is already empty, so advanceAndRetrieveData
					// reports end of file.
					record2 = null;
					primeKey2 = null;
					altKey2 = null;
					readState = READSTATE.ENDFILE;
					ret = null;
					break;
				}

			case READNEXT_DESC:
				record0 = record1;
				record1 = record2;
				primeKey1 = primeKey2;
				altKey1 = altKey2;
				if (record1 != null) // read next again
				{
					// A descending result set is read backwards to move upwards.
					retrieveOneRecord(false, WhichRecord.NEXT);
					readState = READSTATE.READNEXT_DESC;
					ret = null;
					break;
				} else {
					record2 = null;
					primeKey2 = null;
					altKey2 = null;

					/* Reset the current position */

					if (originalKey instanceof byte[]) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) originalKey); // Restore the original key
					} else if (originalKey instanceof Integer) {
						keyArray[currentKeyNumber].fromInt((Integer) originalKey);
					}

					if (operator.equals("LE")) {
						// LE re-queries with "<" and LT with "<=" from the original key.
						fs = startNextPrev(keyArray[currentKeyNumber], -2);
					} else if (operator.equals("LT")) {
						fs = startNextPrev(keyArray[currentKeyNumber], -1);
					} else {
						assertVDB(false, "something wrong with our state machine " + operator);
						fs = -90;
					}

					if (fs < -2) {
						setIOStatus(fs);
						readState = READSTATE.ERROR;
						ret = fs;
						break;
					}

					if (retrieveOneRecord(true, WhichRecord.CURRENT)) {
						retrieveOneRecord(true, WhichRecord.NEXT);
						ret = null;
						readState = READSTATE.READNEXT_DESC;
						break;
					} else {
						readState = READSTATE.ENDFILE;
						ret = null;
						break;
					}
				}

			case READPREV_ASC:
				/*
				 * Backtrack 2 records and read next, to switch from a series of read previouses to a read next.
				 */
				retrieveOneRecord(true, WhichRecord.CURRENT);
				retrieveOneRecord(true, WhichRecord.CURRENT);
				if (record1 == null) {
					/* If it's empty, restore the original position */
					if (originalKey instanceof byte[])
						keyArray[currentKeyNumber].fromByteArray((byte[]) originalKey); // Restore the original key
					else
						keyArray[currentKeyNumber].fromInt((Integer) originalKey);

					// Mode 2 is ">" from the original key, ascending.
					fs = startNextPrev(keyArray[currentKeyNumber], 2);
					if (fs < -2) {
						ret = fs;
						break;
					}

					if (!retrieveOneRecord(true, WhichRecord.CURRENT)) {
						setIOStatus(-10);
						ret = -10;
						readState = READSTATE.ENDFILE;
						break;
					}
					retrieveOneRecord(true, WhichRecord.NEXT);
					readState = READSTATE.READNEXT_ASC;
					ret = null;
				} else {
					retrieveOneRecord(true, WhichRecord.NEXT);
					readState = READSTATE.READNEXT_ASC;
					ret = null;
				}

				/* Set record0 to the special value NULL, to take the first branch next time */
				record0 = null;
				ret = null;
				break;

			case READPREV_DESC:
				record0 = record1; // move current one down one
				record1 = record2; // move next one down to current
				primeKey1 = primeKey2;
				altKey1 = altKey2;
				if (record1 != null) // if current is not endfile, then aquire the next one
				{
					retrieveOneRecord(false, WhichRecord.NEXT);
					readState = READSTATE.READPREV_DESC;
					ret = null;
					break;
				} else {
					/* Reset the original key */
					if (originalKey instanceof byte[]) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) originalKey); // Restore the original key
					} else {
						keyArray[currentKeyNumber].fromInt((Integer) originalKey);
					}

					if (operator.equals("LE")) {
						// LE continues with ">" and LT with ">=".
						fs = startNextPrev(keyArray[currentKeyNumber], 2);
					} else if (operator.equals("LT")) {
						fs = startNextPrev(keyArray[currentKeyNumber], 1);
					} else {
						assertVDB(false, "something wrong with our state machine" + operator);
						fs = -90;
					}
					if (fs < -2) {
						setIOStatus(fs);
						readState = READSTATE.ERROR;
						ret = fs;
						break;
					}

					if (retrieveOneRecord(true, WhichRecord.CURRENT)) {
						/* Update our buffer array */
						retrieveOneRecord(true, WhichRecord.NEXT);
						readState = READSTATE.READPREV_DESC;
						ret = null;
						break;
					} else {
						readState = READSTATE.ENDFILE;
						ret = null;
						break;
					}
				}

			case READRAND:
				// A random read followed by READ NEXT: the window shifts and the browse continues
				// ascending.
				record0 = record1; // move current one down one
				record1 = record2; // move next one down to current
				primeKey1 = primeKey2;
				altKey1 = altKey2;
				if (record1 != null) // if current is not endfile, then aquire the next one
				{
					retrieveOneRecord(true, WhichRecord.NEXT);
					readState = READSTATE.READNEXT_ASC;
					ret = null;
					break;
				} else {
					record2 = null;
					primeKey2 = null;
					altKey2 = null;

					/* Reset the current position */
					if (originalKey instanceof byte[]) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) originalKey); // Restore the original key
					} else if (originalKey instanceof Integer) {
						keyArray[currentKeyNumber].fromInt((Integer) originalKey);
					}
					/* record0 is kept across the repositioning */
					byte[] tmp = record0;
					// EQ and LE continue above the key (">"), LT at or above it (">="); any other
					// operator gives -10, which is stored as status 10 with the state set to
					// ERROR.
					if (operator.equals("EQ") || operator.equals("LE")) {
						fs = startNextPrev(keyArray[currentKeyNumber], 2);
					} else if (operator.equals("LT")) {
						fs = startNextPrev(keyArray[currentKeyNumber], 1);
					} else
						fs = -10;
					// startNextPrev clears all slots, so the saved previous row is put back.
					record0 = tmp;
					if (fs < -2) {
						setIOStatus(fs);
						readState = READSTATE.ERROR;
						ret = fs;
						break;
					}

					if (retrieveOneRecord(true, WhichRecord.CURRENT)) {
						/* Read another to update our buffer array */
						retrieveOneRecord(true, WhichRecord.NEXT);
						readState = READSTATE.READNEXT_ASC;
						ret = null;
						break;
					} else {
						readState = READSTATE.ENDFILE;
						ret = null;
						break;
					}
				}

			case ENDFILE:
				setIOStatus(-10);
				ret = -10;
				readState = READSTATE.ENDFILE;
				break;

			case CLOSED:
				setIOStatus(-42);
				ret = -42;
				readState = READSTATE.ERROR;
				warning("advanceAndRetrieveData", "invalid operation, file already closed");
				break;

			case ERROR:
				setIOStatus(-90);
				ret = -90;
				readState = READSTATE.ERROR;
				break;

			default:
				assertVDB(false, " other states are unexpected " + readState.toString());
				ret = -90;
				break;
		}
		return ret;
	}

	/**
	 * Loads the first row as current and, unless an EQ read on a unique key can match only one
	 * row, the second as look-ahead.
	 */
	private void prepareStartForAsc() throws SQLException {
		if (retrieveOneRecord(true, WhichRecord.CURRENT))
		{
			if (!operator.equals("EQ") || isKeyDuplicates[currentKeyNumber])
			{
				/* Move forward to the second record */
				retrieveOneRecord(true, WhichRecord.NEXT);
			}
		}
		// A START has no previous row.
		record0 = null;
		readState = READSTATE.AFTER_START_ASC;
	}

	private void prepareStartForDesc() throws SQLException {
		if (retrieveOneRecord(true, WhichRecord.CURRENT)) {
			if (!operator.equals("EQ") || isKeyDuplicates[currentKeyNumber])
			{
				/* Move forward to the second record */
				retrieveOneRecord(true, WhichRecord.NEXT);
			}
		}
		record0 = null;
		readState = READSTATE.AFTER_START_DESC;
	}

	/**
	 * Maps an operator name to its start mode, the inverse of makeComparator, with LS and GR as
	 * extra spellings; an unknown name reports an internal error and gives -90.
	 */
	private int evaluateConstantForOperator(String operatorForNextPrev) {
		if (operatorForNextPrev.equals("LE")) {
			return -1;
		} else if (operatorForNextPrev.equals("LT")) {
			return -2;
		} else if (operatorForNextPrev.equals("LS")) {
			return -2;
		} else if (operatorForNextPrev.equals("LE")) {
			return -1;
		} else if (operatorForNextPrev.equals("EQ")) {
			return 0;
		} else if (operatorForNextPrev.equals("GE")) {
			return 1;
		} else if (operatorForNextPrev.equals("GR")) {
			return 2;
		} else if (operatorForNextPrev.equals("GT")) {
			return 2;
		} else if (operatorForNextPrev.equals("LK")) {
			return 3;
		} else {
			assertVDB(false, "something wrong with our state machine " + operatorForNextPrev);
			return -90;
		}
	}

	/**
	 * For a composite key the leading getMinimumSize() bytes of each part are concatenated, e.g.
	 * parts of 4 and 6 give 10 bytes; a single key is cut to its minimum size when that is smaller
	 * than its size.
	 */
	private byte[] getKeyData(Variable key) {
		if (key instanceof VariableList) {
			Variable[] keyList = ((VariableList) key).getList();
			int len = 0;
			for (Variable aKeyComponent : keyList) {
				len += aKeyComponent.getMinimumSize();
			}
			byte[] ret = new byte[len];
			len = 0;
			for (Variable aKeyComponent : keyList) {
				System.arraycopy(aKeyComponent.toByteArray(), 0, ret, len, aKeyComponent.getMinimumSize());
				len += aKeyComponent.getMinimumSize();
			}
			return ret;
		} else {
			if (key.getSize() <= key.getMinimumSize())
				return key.toByteArray();
			byte[] ret = new byte[key.getMinimumSize()];
			System.arraycopy(key.toByteArray(), 0, ret, 0, ret.length);
			return ret;
		}
	}

	/**
	 * Copies each part's bytes from its record position in the given record into the key variable.
	 */
	private void extractRecordIntoKey(Variable key, byte[] record) {
		if (key instanceof VariableList) {
			Variable[] keyList = ((VariableList) key).getList();
			for (Variable aKeyComponent : keyList) {
				byte[] ret = new byte[aKeyComponent.length()];
				System.arraycopy(record, aKeyComponent.getRecordPosition(), ret, 0, aKeyComponent.length());
				aKeyComponent.fromByteArray(ret);
			}
		} else {
			byte[] ret = new byte[key.length()];
			System.arraycopy(record, key.getRecordPosition(), ret, 0, key.length());
			key.fromByteArray(ret);
		}
	}

	/**
	 * updateDeclaredKeys sets the relative key from the current record's prime key, and copies the current
	 * record's key fields into the given external key variable.
	 */
	public void updateDeclaredKeys(Variable externalKey) {
		// Relative files take the current record's integer key into the RELATIVE KEY variable;
		// primeKey1 must hold an Integer then.
		switch (fileType) {
			case INDEXED:
				break;
			case RELATIVE:
				keyArray[0].fromInt((Integer) primeKey1);
				break;
			case SEQUENTIAL:
				break;
			default:
				assertVDB(false, "unknonw filetype " + fileType);
				break;
		}
		// Skipped when there is no external key or it is the key variable the index already uses.
		if (!(externalKey == null || externalKey == keyArray[currentKeyNumber]))
			extractRecordIntoKey(externalKey, record1);
	}

	/**
	 * updateIntoVarAndLen - writes the current record to the variable and its length to the depending on variable
	 */
	public void updateIntoVarAndLen(Variable intoVar) {
		// The whole current record is moved; DEPENDING ON receives its byte length.
		intoVar.fromByteArray(record1);

		if (dependingOn != null) {
			dependingOn.fromInt(record1.length);
		}
	}

	/**
	 * getIdxName returns the column name for the index used to access that key: a matching "ci_" or "idx" column
	 * if there is one, otherwise a name built from the key's position and size.
	 */
	public String getIdxName(Variable recordKey) {
		// Names are "idx" plus position and size of each part: pieces at 0 size 4 and 20 size 6
		// give "idx0_4__20_6"; a single key at 10 size 8 returns a matching "ci_" column first,
		// then a matching "idx" column, else "idx10_8".
		compactCompositeKeyName = ""; // reset state between calls
		if (recordKey != null) {
			Variable[] list = null;
			String name = "idx";

			if (recordKey instanceof VariableList) {
				list = ((VariableList) recordKey).getList();
				for (Variable aKeyPiece : list) {
					if (name.length() > 3)
						name += "__";
					name += aKeyPiece.getRecordPosition() + "_" + aKeyPiece.getSize();
				}
			} else {
				// Column matching needs an open connection and a loaded column list.
				if (conn != null && columns != null) {
					for (SqlColumn sqlcol : columns) {
						if (sqlcol.getName().toLowerCase().startsWith("ci_")
								&& (sqlcol.getOffset(0) == recordKey.getRecordPosition()
										&& sqlcol.getLength() == recordKey.getSize())) {
							// Records the built name so that closestIdxName can rename key slots
							// to the matched column.
							compactCompositeKeyName = name += recordKey.getRecordPosition() + "_" + recordKey.getSize();
							return sqlcol.getName();
						}
					}
					for (SqlColumn sqlcol : columns) {
						if (sqlcol.getName().toLowerCase().startsWith("idx")
								&& (sqlcol.getOffset(0) == recordKey.getRecordPosition()
										&& sqlcol.getLength() == recordKey.getSize())) {
							compactCompositeKeyName = name += recordKey.getRecordPosition() + "_" + recordKey.getSize();
							return sqlcol.getName();
						}
					}
				}
				name += recordKey.getRecordPosition() + "_" + recordKey.getSize();
			}
			return name;
		}
		return null;
	}



    //=================================================================================================================
    // Computes the name of the index that we're going to need.
    private String closestIdxName(Variable keyIs) {

        // Relative and sequential files have one fixed key column.
        if (fileType == FILETYPE.RELATIVE) {         // RELATIVE files..
            currentKeyNumber = 0;
            return "rel";
        }
        if (fileType == FILETYPE.SEQUENTIAL) {       // SEQUENTIAL files..
            currentKeyNumber = 0;
            return "seq";
        }

        String keyName = getIdxName(keyIs);
        // When the primary key column still has the built name, it is renamed to the matched
        // column.
        if (!compactCompositeKeyName.isEmpty() && primaryKeyColumn.equalsIgnoreCase(compactCompositeKeyName)) {
            primaryKeyColumn = keyName;
        }

        boolean keyExists = false;
        for (int i = 0; i < numberOfKeys; i++) {
            // The first key that matches by name, by compact name, or is marked preferred becomes
            // current.
            if (keyNameArray[i].equalsIgnoreCase(keyName) || keyArray[i].isPreferredKey() || keyNameArray[i].equalsIgnoreCase(compactCompositeKeyName)) {
                if (keyNameArray[i].equalsIgnoreCase(compactCompositeKeyName)) {
                    keyNameArray[i] = keyName;
                }
                keyExists = true;
                this.currentKeyNumber = i;
                keyBuffers[currentKeyNumber] = getKeyData(keyIs);
                break;
            }
        }
        if (!keyExists) {   // There is the internal composite key - drop the index suffix and check for a match on the first part
            // Keeps the part before the first underscore and takes the smallest key at least as
            // long as the one given; e.g. a 4-byte key at position 10 gives "idx10", and among
            // idx10_8 and idx10_12 the 8-byte key wins.
            keyName = keyName.split("_")[0];    // keep only the part before the first underscore

            int closestTo = keyIs.getSize();
            // Starts above any realistic size difference.
            int delta = 10000000;

            for (int i = 0; i < numberOfKeys; i++) {
                if (keyNameArray[i].startsWith(keyName) && keyArray[i].getSize() >= closestTo) {
                    if ((keyArray[i].getSize() - closestTo) < delta) {
                        keyExists = true;     // this is the closest index that matches and keysize matches
                        this.currentKeyNumber = i;
                        keyBuffers[currentKeyNumber] = getKeyData(keyIs);
                        delta = keyArray[i].getSize() - closestTo;
                    }
                }
            }
        }

        if (!keyExists) { // get a list of all valid key names and use them in the exception message
            String allKeyNames = "";
            for (int i = 0; i < this.numberOfKeys; i++) {
                if (!allKeyNames.isEmpty()) {
                    allKeyNames = allKeyNames + "', '";
                }
                allKeyNames = allKeyNames + keyArray[i].getName();
                allKeyNames = allKeyNames + "' (VDB index column '" + keyNameArray[i] + "')";
            }
            closeResultSet();
            // Forced, so this always throws; the valid keys are listed in the message.
            LogAndThrowException(PGM + ": READ KEY is invalid. KEY element on READ statement is '" + keyIs.getName() + "' (VDB index column '" + keyName + "'). Valid key names are '" + allKeyNames + "'. Either the VDB file was created in a different program that did not define all the keys or the application is using a key variable not defined in the file descriptor.", true);
            return null;
        }
        return keyNameArray[currentKeyNumber];
    }


        //=================================================================================================================
        // Set SSA parameter values...
        private void setSSAParameterValues(PreparedStatement prepStmt, String func) throws SQLException {

		    // Binds field values of the call prepared for this thread: takes the first value list
		    // and first query text off the shared per-thread lists and binds the values from
		    // parameter 2 on.
		    Object obj = null;
            if(dfsrrc00Class != null && dfsrrc00GetInstanceMapMethod != null) {
                Class<?> klazz = dfsrrc00Class;
                Method method = dfsrrc00GetInstanceMapMethod;
                try {
                    obj = method.invoke(null);
                } catch (SecurityException | IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
                    e.printStackTrace(System.err);
                } 
            }
            else {
                try {
                    // The class is looked up once by name; on failure the stack trace is printed
                    // and nothing is bound.
                    Class<?> klazz = Class.forName("com.welbenex.eims.util.DFSRRC00");
                    Method method = klazz.getDeclaredMethod("getInstanceMap");
                    obj = method.invoke(null);
                    dfsrrc00Class = klazz;
                    dfsrrc00GetInstanceMapMethod = method;
                } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
                        e.printStackTrace(System.err);
                }
            }


            Object lstObj = null;
            Object valObj = null;
            Object dbdObj = null;
            Object ssaObj = null;
    

            if(obj != null) {
                if(obj instanceof HashMap) {
                    imsObjTbl = (HashMap<String, Object>) obj;
                }

                // Get the IMS objects to build the SQL predicate    
                String tid = String.valueOf(Thread.currentThread().getId());
                lstObj = imsObjTbl.get("LST_" + tid);
                valObj = imsObjTbl.get("VAL_" + tid);
                dbdObj = imsObjTbl.get("DBD_" + tid);
                ssaObj = imsObjTbl.get("SSA_" + tid);
            }

            List<String> fieldQueryList = null;
            List<byte[]> fieldValueList = null;
            List<List<byte[]>> listOfFieldValueLists = null;
    
            if(lstObj instanceof List) {
                 fieldQueryList = (List<String>) lstObj;
            }
            
    
            if(fieldQueryList != null && !fieldQueryList.isEmpty()) {
                if(valObj instanceof List) {
                    listOfFieldValueLists = (List<List<byte[]>>) valObj;
                    if(listOfFieldValueLists != null && !listOfFieldValueLists.isEmpty()) {
                        // Consumes the head of both lists, so each call uses the next set.
                        fieldValueList = listOfFieldValueLists.remove(0);
                        fieldQueryList.remove(0);
                        if(!fieldValueList.isEmpty()) {
                            // Field values are bound starting at parameter position 2.
                            int pos = 2;
                            for(int i = 0; i< fieldValueList.size(); i++) {

                                prepStmt.setBytes(pos, fieldValueList.get(i));
                                if (LOGVDB) {
                                    System.out.println(PGM + func + ": prepStmt.setBytes(" + pos + ", <hex representation of byte array next line>)");		
                                    System.out.println(DatatypeConverter.printHexBinary(fieldValueList.get(i)));		
                                }        
                                pos++;
                            }                
                        }
    
                    }
    
                }
    
            }
    
    
        }

    /**
     * Starts a browse: picks the index for key, prepares or reuses the select for the mode (0 EQ,
     * 1 GE, 2 GT, -1 LE, -2 LT, 3 LIKE), binds the key, runs the query and clears the record
     * window; readState becomes START_ASC or START_DESC and 0 is returned on success.
     */
    public int startNextPrev(Variable key, int mode) {

        String func = ".startNextPrev(): ";

        if (LogSetup.IS_LOGGING)
            LogSetup.LOGGER.finer(PGM + ".startNextPrev(): : on [" + this.toDesc() + "].");
        else if (LOGVDB)
            System.out.println(PGM + ".startNextPrev(): : on [" + this.toDesc() + "].");

        // Reads need an INPUT or I-O open; otherwise 47.
        if (!this.isOpen(OPENMODE.OPEN_INPUT) && !this.isOpen(OPENMODE.OPEN_IO)) {
            setIOStatus(-47);
            this.readState = READSTATE.ERROR;
            return -47;
        }


        // If we're still ascending in the same order, we can advance
        if (this.resultSet != null && (this.readState == READSTATE.READNEXT_ASC || this.readState == READSTATE.START_ASC) && mode == 1) {
            
            // With mode 1 in READNEXT_ASC the query is rebuilt; in START_ASC the pending result
            // set is kept and 0 returned at once.
            if (this.readState == READSTATE.READPREV_DESC && mode == -1) {
                
            }
            else if (this.readState == READSTATE.READNEXT_ASC && mode == 1) {
            }
            else {
                return 0;
            }
        }

        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(PGM + ".startNextPrev(): : Finding prep statement.");
        }
        else if (LOGVDB) {
            System.out.println(PGM + ".startNextPrev(): : Finding prep statement.");
        }

        String keyName = closestIdxName(key); // what index do we really want
        if (keyName == null) {             // did we get one?
            setIOStatus(-23);
            record1 = null;
            primeKey1 = null;
            altKey1 = null;
            this.readState = READSTATE.ERROR;
            warning("startNextPrev", "invalid key, random record missing");
            return -23;
        }

        // The upper bits of the mode carry the read mode
        if ((mode >> 8) != 0) {
            // E.g. mode 513 sets readMode 2.
            readMode = mode >> 8;
        }
        // The length in the key name shows whether the given key is partial: "idx10_8" and
        // "ci_idx10_8" give 8, and "idx0_4__20_6" gives 4, the length of its first part.
        if (this.fileType == FILETYPE.INDEXED) { // only for indexed files
            int keyNameLength = 0, from = 0, to = 0;
            try {

                // needs to be flexible and handle cbl_generic_nnn names as well as original names

                if (keyName.toLowerCase().startsWith("ci_n")) {
                    from = keyName.substring(6).indexOf('_') + 7;
                } else if (keyName.toLowerCase().startsWith("ci_")) {
                    from = keyName.substring(3).indexOf('_') + 4;
                } else {
                    from = keyName.indexOf('_') + 1;    // assume cbl_generic_xxx                    
                }
                to = keyName.indexOf("__");
                if (to < 0) {
                    to = keyName.length();
                }

                keyNameLength = Integer.parseInt(keyName.substring(from, to));
            } catch (NumberFormatException e) {
                // A name whose length does not parse is reported as a missing record.
                warning("startNextPrev", "invalid key, random record missing");
                return -23;
            }

            // An EQ read with a key shorter than its index becomes a GE read flagged generic, so
            // the read stops at the first record whose prefix differs.
            if ((key.getMinimumSize() < key.length() || key.length() < keyNameLength) && mode == 0) { // partial key READ GENERIC
                this.generic = true;
                mode = 1;
            } else if (mode == 1 || mode == 2 || mode == -1 || mode == -2) {
                this.generic = false;
            } else {
                this.generic = false;
            }
        } else {
            this.generic = false;
        }

        // Fall back to the class-wide fetch size when none was set
        if (FetchSize < 0) {
            FetchSize = FETCHSIZE;
        }

        // Try to find an older statement for this field.
        browseStmt = this.procurePreparedStatement(keyName, "READNEXT", mode);
        // Modes 0, 1 and 2 read ascending; negative modes descending.
        if (mode == 0 || mode == 1 || mode == 2) {
            this.readState = READSTATE.START_ASC;
        } else {
            this.readState = READSTATE.START_DESC;
        }

        try {

            boolean isDisableCursorsLocal = isDisableCursorCompatible && DISABLE_SQLCURSORS;
            if (this.FetchSize > 0) {
                browseStmt.setFetchSize(this.FetchSize);
            }

            // Cleared so that the check below shows whether any column matched.
            this.originalKey = null;
            this.originalKeyEbcidic = null;
            this.primeKeyEbcdic = null;
            if (this.fileType != FILETYPE.SEQUENTIAL) {
                // Column 0 is the data column, so only key columns are searched.
                for (int i = 1; i < columns.size(); i++) {                 // for each column...
                    SqlColumn col = columns.get(i);
                    // search for an EBCDIC twin first when looking for the index match
                    if (this.doesEbcdicColumnExist(keyName) && col.getName().toLowerCase().startsWith("ci_") && col.getName().toLowerCase().endsWith(keyName.toLowerCase())) {                 // if this is it.. 
                        if (this.fileType == FILETYPE.INDEXED) { // only for indexed files          
                            // ISO-8859-1 turns each byte into one character, so the Cp277 encoding
                            // is applied to the raw key bytes.
                            String colKeyValue = new String(key.toByteArray(), StandardCharsets.ISO_8859_1);

                            byte[] originalKeyEbcdic = colKeyValue.getBytes(Charset.forName("Cp277"));

                            this.originalKey = this.getKeyData(key);
                            this.originalKeyEbcidic = originalKeyEbcdic;

                            browseStmt.setBytes(1, originalKeyEbcdic);
                            this.setPrimaryKeyIfUsingAlternateKeyForReading();
                            if (LOGVDB) {
                                System.out.println("Column: " + keyName);
                                System.out.println(PGM + ".startNextPrev(): : browseStmt.setBytes(1, <hex representation of byte array next line>)");
                                System.out.println(DatatypeConverter.printHexBinary(originalKeyEbcidic));
                                if (this.isUsingAlternateKey) {
                                    System.out.println("Column: " + this.primaryKeyColumn);
                                    System.out.println(PGM + ".startNextPrev(): : browseStmt.setBytes(2, <hex representation of byte array next line>)");
                                    System.out.println(DatatypeConverter.printHexBinary(this.keyArray[0].getBytes()));
                                }
                            }
                            
                            break;
                        }
                    }
                    else {
                        if (!this.doesEbcdicColumnExist(keyName) && col.getName().equalsIgnoreCase(keyName)) {
                            // Relative files bind the numeric key as an int.
                            if (this.fileType == FILETYPE.RELATIVE && key.isNumeric()) {
                                int k = key.toInt();
                                this.originalKey = k;
                                browseStmt.setInt(1, k);
                            } else if (this.fileType == FILETYPE.INDEXED) { // only for indexed files           
                                this.originalKey = this.getKeyData(key);
                                browseStmt.setBytes(1, (byte[]) this.originalKey);
                                this.setPrimaryKeyIfUsingAlternateKeyForReading();
                                if (LOGVDB) {
                                    System.out.println("Column: " + keyName);
                                    System.out.println(PGM + ".startNextPrev(): : browseStmt.setBytes(1, <hex representation of byte array next line>)");
                                    System.out.println(DatatypeConverter.printHexBinary((byte[]) this.originalKey));
                                    if (this.isUsingAlternateKey) {
                                        System.out.println("Column: " + this.primaryKeyColumn);
                                        System.out.println(PGM + ".startNextPrev(): : browseStmt.setBytes(2, <hex representation of byte array next line>)");
                                        System.out.println(DatatypeConverter.printHexBinary(this.keyArray[0].getBytes()));
                                    }
                                }
                                
                            }
                            break;
                        } // if (col.getName().equalsIgnoreCase(keyName))
                    }

                } // for (int i = 1; i < columns.size(); i++)

                if (this.originalKey == null) { // no match on full key so try on abbreviated partial keys

                    // Falls back to the first column starting with the name up to its first
                    // underscore, e.g. "idx10_" for "idx10_8".
                    int posn = keyName.indexOf('_');
                    if (posn > 0) {
                        keyName = keyName.substring(0, posn + 1).toLowerCase();    // index name up to and including the first underscore

                        for (int i = 1; i < columns.size(); i++) {
                            SqlColumn col = columns.get(i);
                            if (col.getName().toLowerCase().startsWith(keyName)) {
                                if (this.fileType == FILETYPE.RELATIVE && key.isNumeric()) {
                                    int k = key.toInt();
                                    this.originalKey = k;
                                    browseStmt.setInt(1, k);
                                } else if (this.fileType == FILETYPE.INDEXED) { // only for indexed files       
                                    this.originalKey = this.getKeyData(key);
                                    browseStmt.setBytes(1, (byte[]) this.originalKey);
                                    if (LOGVDB) {
                                        System.out.println("Column: " + keyName);
                                        System.out.println(PGM + ".startNextPrev(): : browseStmt.setBytes(1, <hex representation of byte array next line>)");
                                        System.out.println(DatatypeConverter.printHexBinary((byte[]) this.originalKey));
                                    }
                                    
                                }
                                break;
                            }
                        }
                    }
                }
            } // if (this.fileType != FILETYPE.SEQUENTIAL) {
            else { // for sequential files (ESDS) save key anyway
                // Sequential files bind the ESDS key, or 0 when none was set.
                this.originalKey = 0;
                browseStmt.setInt(1, this.esdsKey == -1 ? 0 : this.esdsKey);
            }
            // Ends with 90 when no column matched the key.
            if (this.assertVDB(this.originalKey != null, "must have found a a matching column for our key (if REL or IDX)") == -90) {
                return -90;
            }

            // Limit and offset are only bound when paging is supported and configured, and not on
            // the DBMS.SQLSERVER path without cursors.
            if (((this.dbms == DBMS.SQLSERVER) && isDisableCursorsLocal) || paginationLimit <= 0 || !this.dbms.supportsPagination()) {
                // Do not set the limit in these cases
            } else {
                paginationOffset = 0;
                dbms.SetLimitandOffset(browseStmt, paginationLimit, paginationOffset);
            }

            // A previous result set is closed; the cached statement is reused.
            if (this.resultSet != null) {          // if already started, then??
                this.closeResultSet();     // close the resultset here but leave connection and PreparedStatement
            }

            this.resultSet = browseStmt.executeQuery();

        } catch (SQLException ex) {

            closeResultSet();
            this.readState = READSTATE.ERROR;
            LogAndThrowException(PGM+".startNextPrev(): : Cannot retrieve data into variable for '" + getFilteredFilename() + "' (table name " + this.sqlTableName + ") because " + ex.getMessage(), true);            
            return -90;            
            
        }
        long l1 = System.currentTimeMillis();

        // Emptied so that the first read loads fresh rows.
        record2 = null;                          // init contents of both buffers..
        record1 = null;
        record0 = null;
        primeKey2 = null;
        primeKey1 = null;
        altKey2 = null;
        altKey1 = null;

        return 0;                                // successful
    }

    /**
     * Binds the second parameter of the DBMS.SQLSERVER alternate key query; an EQ read binds
     * spaces of the primary key's size instead.
     */
    private void setPrimaryKeyIfUsingAlternateKeyForReading() throws SQLException {
        if (this.isUsingAlternateKey) {
            browseStmt.setBytes(2, this.keyArray[0].getBytes());
            // For an EQ read the primary key parameter is bound as spaces.
            if ("EQ".equals(this.paginationOperator)) {
                int keySize = this.keyArray[0].getSize();
                browseStmt.setBytes(2, " ".repeat(keySize).getBytes());
            }
        }
    }

    
    //=================================================================================================================

    private PreparedStatement getPreparedStatement(String prepStmtKey) {
        return keyToPreparedStatementMap.get(prepStmtKey);
    }
  private void makePreparedStatement(String keyName, String command, int mode, String prepStmtKey)
  {
    // Builds the SQL for a command on keyName, creates the statement with the result set type the
    // engine and open mode need, and caches it under prepStmtKey.
    String func = ".makePreparedStatement(): ";
    String cmd = command.toUpperCase();
    makeComparator(mode);

    PreparedStatement pstmt = null;
    String query = null;
    String rowLock = "";
    String noLock = "";
    
    // The per-table cursor setting is only consulted when the override is allowed.
    if (ALLOW_CURSOR_OVERRIDE)
    {
      if (enableThisCursor())
      {
        isDisableCursorCompatible = false;
      }
      else
      {
        isDisableCursorCompatible = true;
      }
    }
    else
    {
      isDisableCursorCompatible = true;
    }

    boolean isDisableCursorsLocal = (isDisableCursorCompatible && DISABLE_SQLCURSORS);
    // With cursors, DBMS.SQLSERVER statements take a row lock hint; a CICS read for update may
    // take an update lock instead.
    if (dbms == DBMS.SQLSERVER) 
    {
      if (!isDisableCursorsLocal) //if cursors are NOT disabled...
      {
          rowLock = " with (rowlock) ";
      }
      
      // Unless DB-CICS-UPDATE-READ-LOCK says false, the update lock is used; the flag is cleared
      // either way.
      if (execCICSReadUpdate && overrideCICSReadUpdateLock())
        rowLock = " WITH (updlock) ";
      
      execCICSReadUpdate = false;
    }

    String imsExtendedSql = null;
    // Takes the next SQL fragment queued for this thread.
    if (isEXTENDEDSSA())
    {
      imsExtendedSql = generateExtendedSSA();
    }
    if (imsExtendedSql != null)
    {
      if (LOGVDB)
      {
        System.out.println(PGM+func+": "+"imsExtendedSql="+imsExtendedSql);
      }
    }

    if ("READNEXT".equals(cmd) || "READ".equals(cmd) || "START".equals(cmd))
    {
        
        String where  = makeSqlWhere(keyName);
        String anAdditionalKey = null;

        if (fileType == FILETYPE.INDEXED && currentKeyNumber != 0 && isKeyDuplicates[currentKeyNumber]) { // alternate key with duplicates
            anAdditionalKey = keyNameArray[0];  // also order by the primary key so duplicates keep a stable order
        }
        
        // Modes -1 and -2 sort descending.
        String orderBy = makeSqlOrderBy( keyName, anAdditionalKey, (mode == -1 || mode == -2) );
    
        StringBuffer selectColList = new StringBuffer();
        
        for(int i = 0; i < columns.size(); i++)
        {
              if(i > 0)
                  selectColList.append(",");
              selectColList.append(columns.get(i).getName());
        }
    
        query = "select " + selectColList.toString() + " from " + sqlTableName + rowLock;
        
        conditionForCount = " where " + where;                                    // Save for count (*) and re-use
        query += conditionForCount;
        query += " order by " + orderBy;

        if( imsExtendedSql != null )
        {
          // The whole select becomes a subquery named ims and the fragment is applied to it.
          String extendedQuery = "select ims.* from ( " + query + " ) as ims " + imsExtendedSql;
          query = extendedQuery;
        }
        if( dbms == DBMS.SQLSERVER && isDisableCursorsLocal ) 
        {
          if (FetchSize > 0) // limit the rows with select top n
          {
            query = query.replaceFirst("select \\*", "select top "+FetchSize+" *");
            // A secondary key also bounds the primary key, which adds parameter 2.
            if (!keyName.equals(primaryKeyColumn))// secondary key: also bound by the primary key
            {
              // The bound goes before "order by", e.g. "... where idx20_6 >= ? and idx0_4 >= ?
              // order by ...".
              int orderPos = query.indexOf("order by");
              query = query.substring(0, orderPos-1) + 
                      " and " + primaryKeyColumn + " >= ? " +
                      query.substring(orderPos);
              isUsingAlternateKey = true;
            }
          }
        }    
        else
        {
          // Paging is only added when the fetch size differs from the default 1000, e.g.
          // DB-ROWS-TO-FETCH 500 gives a limit of 500.
          paginationOffset = 0;
          paginationLimit  = 0;
          if (FetchSize != DEFAULT_FETCHSIZE && FetchSize > 0 && dbms.supportsPagination())
          {
            query += dbms.getPaginationClause();
            paginationLimit = FetchSize;
          }

        }
    } // *** READNEXT / READ / START ***
    else if ("WRITE".equals(cmd))
    {
      query = "insert into " + sqlTableName + "(";
      // Sequential inserts only give the data column; the key column gets its value from the
      // database.
      if (fileType == FILETYPE.SEQUENTIAL)
        query += columns.get(0).getName();
      else
      {
        boolean first = true;
        for(SqlColumn aColumn: columns) {
          if (first) {
            first = false;
          } else {
            query += ",";
          }
          query += aColumn.getName();
        }
      }
      query += ") values (" + makeSqlInsertPlaceHolders() + ")";
    } // *** WRITE ***
    else if ("DELETE".equals(cmd))
    {
      // Deletes go by the primary key column, whatever index was used to read.
      query = "delete from " + sqlTableName + rowLock + " where " + makeSqlWhere(keyNameArray[0]);
    } // *** DELETE ***
    else if ("DELETE GENERIC".equals(cmd))
    {
      query = "delete from " + sqlTableName + " where " + makeSqlWhereDelete(keyName);
    } // *** DELETE GENERIC ***
    else if ("REWRITE".equals(cmd))
    {
      // Every column is set and the primary key goes last, as parameter columns.size()+1.
      query = "update " + sqlTableName + rowLock + " set " + makeSqlSet() + " where " + makeSqlWhere(keyNameArray[0]);
    } // *** REWRITE ***
    else if ("COUNT".equals(cmd))
    {
      // Counts with the where clause of the last READ-type statement built.
      query = "select COUNT(*) from "+sqlTableName + conditionForCount;
    } // *** COUNT ***
    else if (cmd != null)
    {
      Logit("Internal Error:  command unknown: "+cmd, "makePreparedStatement");
    } // *** INVALID COMMAND ***
    else
    {
      Logit("Internal Error:  command not specified", "makePreparedStatement");
    } // *** MISSING COMMAND
    if (LogSetup.IS_LOGGING)
    {
      LogSetup.LOGGER.fine(PGM+func+": "+"query="+query);
    }
    else if (LOGVDB)
    {
      System.out.println(PGM+func+": "+"query="+query);
    }
    try
    {
      // DBMS.SQLSERVER: default statements when cursors are disabled, read-only scrollable for
      // START or non-writeable opens, otherwise updatable for cursor rewrites and deletes.
      if (dbms == DBMS.SQLSERVER)
      {
        if (isDisableCursorsLocal) 
        {
          pstmt = createTrackedPreparedStatement(query);
        }
        else  
        {
          if ( "START".equals(cmd) || !writeable )
          { 
            pstmt = createTrackedPreparedStatement(query, 
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
          }
          else 
          {
            pstmt = createTrackedPreparedStatement(query, 
                    ResultSet.TYPE_SCROLL_SENSITIVE, 
                    ResultSet.CONCUR_UPDATABLE);
          }
        }
      }
      else {
        // Other engines: updatable when writeable, read-only scrollable otherwise; DBMS.SPLICE
        // gets default statements either way.
        if ( writeable ) { 
          if (dbms == DBMS.SPLICE) {
            pstmt = createTrackedPreparedStatement(query);
          } else {
            pstmt = createTrackedPreparedStatement(query, 
                                      ResultSet.TYPE_SCROLL_SENSITIVE,
                                      ResultSet.CONCUR_UPDATABLE);
          }
        } else {
          if (dbms == DBMS.SPLICE) {
            pstmt = createTrackedPreparedStatement(query);
          } else {
            pstmt = createTrackedPreparedStatement(query, 
                                      ResultSet.TYPE_SCROLL_INSENSITIVE,
                                      ResultSet.CONCUR_READ_ONLY);
          }
        }
      }
      lastSqlStatement = query;
    } // try
    catch (SQLException e)
    {
      closeResultSet();
      // Forced, so an SQL failure always throws and the map below only receives prepared
      // statements.
      LogAndThrowException(PGM+func+": "+"SQLException: "+e.getMessage(), true);
    }
    keyToPreparedStatementMap.put(prepStmtKey, pstmt);

    return;
  }
  
  private boolean overrideCICSReadUpdateLock()
  {
    // Any value other than "false" (case ignored), or no value, allows the update lock.
    String cicsUpdateReadLockSetting = RuntimeEnvironment.getGlobalParameter("DB-CICS-UPDATE-READ-LOCK");
    if (cicsUpdateReadLockSetting != null)
    {
      return !cicsUpdateReadLockSetting.equalsIgnoreCase("false");
    }
    
    return true;
  }
  
  private String generateExtendedSSA()
  {
    // Returns and removes the first queued SQL fragment for this thread, or null when there is
    // none.
    String sqlString = null;
    Object obj = null;
    if (dfsrrc00Class != null && dfsrrc00GetInstanceMapMethod != null)
    {
      Class<?> klazz = dfsrrc00Class;
      Method method = dfsrrc00GetInstanceMapMethod;
      try
      {
        obj = method.invoke(null);
      } catch (SecurityException | IllegalAccessException | InvocationTargetException |IllegalArgumentException e)
      {
        e.printStackTrace(System.err);
      }
    }
    else
    { 
      try
      {
        Class<?> klazz = Class.forName("com.welbenex.eims.util.DFSRRC00");
        Method method = klazz.getDeclaredMethod("getInstanceMap");
        obj = method.invoke(null);
        dfsrrc00Class = klazz;
        dfsrrc00GetInstanceMapMethod = method;
      } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | InvocationTargetException | IllegalArgumentException e)
      {
        e.printStackTrace(System.err);
      }
    }
    
    Object lstObj = null;
    Object valObj = null;
    Object dbdObj = null;
    Object ssaObj = null;
    if (obj != null)
    {
      if (obj instanceof HashMap)
      {
        imsObjTbl = (HashMap) obj;
      }
      
      String tid = String.valueOf(Thread.currentThread().getId());
      lstObj=imsObjTbl.get("LST_"+tid);
      valObj=imsObjTbl.get("VAL_"+tid);
      dbdObj=imsObjTbl.get("DBD_"+tid);
      ssaObj=imsObjTbl.get("SSA_"+tid);
      
    }
    List<String> fieldQueryList = null;
    if (lstObj instanceof List)
    {
      fieldQueryList = (List) lstObj;
      if (!fieldQueryList.isEmpty())
        sqlString = fieldQueryList.remove(0);
    }
    
    return sqlString;
  }
  public String makeStatement(String keyName, String command, int mode)
  {
    // Builds SQL text like makePreparedStatement but without lock hints, paging or caching; DELETE
    // here uses the given key column.
    String func = ".makeStatement(): ";
    String cmd = command.toUpperCase();
    makeComparator(mode);

    String query = null;
    if ("READNEXT".equals(cmd) || "READ".equals(cmd) || "START".equals(cmd))
    {
      String where  = makeSqlWhere(keyName);
      String anAdditionalKey = null;
      
      if (fileType == FILETYPE.INDEXED && currentKeyNumber != 0 && isKeyDuplicates[currentKeyNumber])  { 
        anAdditionalKey = keyNameArray[0];
      }
      // Descending only for mode -1 here.
      String orderBy = makeSqlOrderBy( keyName, anAdditionalKey, mode == -1 );           
      StringBuffer colListBuf = new StringBuffer();
      for(int i = 0; i < columns.size(); i++)
      {
        if(i > 0)
          colListBuf.append(",");
        colListBuf.append(columns.get(i).getName());
      }
      query = "select " + colListBuf.toString() + " from " + sqlTableName + " where " + where + " order by " + orderBy;
    } // *** READNEXT // READ  ***
    else if ("WRITE".equals(cmd))
    {
      query = "insert into " + sqlTableName + "(";
      boolean first = true;
      for(SqlColumn aColumn: columns) {
        if (first) {
          first = false;
        } else {
          query += ",";
        }
        query += aColumn.getName();
      }
      query += ") values (" + makeSqlInsertPlaceHolders() + ")";
    } // *** WRITE ***
    else if ("DELETE".equals(cmd))
    {
      query = "delete from " + sqlTableName + " where " + makeSqlWhere(keyName);
    } // *** DELETE ***
    else if ("DELETE GENERIC".equals(cmd))
    {
      query = "delete from " + sqlTableName + " where " + makeSqlWhereDelete(keyName);
    } // *** DELETE GENERIC ***
    else if ("REWRITE".equals(cmd))
    {
      query = "update " + sqlTableName + " set " + makeSqlSet() + " where " + makeSqlWhere(keyName);
    } // *** REWRITE ***
    else if (cmd != null)
    {
      Logit("Internal Error:  command unknown: "+cmd, "makeStatement");
    } // *** INVALID COMMAND ***
    else
    {
      Logit("Internal Error:  command not specified", "makeStatement");
    } // *** MISSING COMMAND
    if (LOGVDB)
    {
      System.out.println(PGM+func+": "+"query="+query);
    }
    return(query);
  }
  public PreparedStatement procurePreparedStatement(String keyName, String command, int mode)
  {
    // Returns the cached statement for this access pattern or prepares one; e.g. READNEXT on
    // idx10_8 with GE in an INPUT open and readMode 0 uses the key "READNEXT idx10_8 GEI0".
    String func = ".procurePreparedStatement(): ";
    String cmd = command.toUpperCase();
    makeComparator(mode);

    StringBuffer sbuf = new StringBuffer();
    sbuf.append(cmd).append(' ').append(keyName).append(' ').append(operator);
    if (readable && writeable)
    {
      sbuf.append("IO");
    }
    else if (readable)
    {
      sbuf.append("I");
    }
    else if (writeable)
    {
      sbuf.append("O");
    }
    sbuf.append(String.valueOf(readMode));
    String prepStmtKey = sbuf.toString();
    if (LogSetup.IS_LOGGING)
    {
      LogSetup.LOGGER.finer(PGM+func+": "+"key to prepared statement Map is "+prepStmtKey+". mode="+mode+".");
    }
    else if (LOGVDB)
    {
      System.out.println(PGM+func+": "+"key to prepared statement Map is "+prepStmtKey+". mode="+mode+".");
    }
    PreparedStatement pstmt = null;
    // Extended statements are rebuilt every time because their text depends on the queued
    // fragment.
    if (!isEXTENDEDSSA()) //don't try to decipher IMS prep stmt. Always make a new one. 
        pstmt = getPreparedStatement(prepStmtKey);
    if (pstmt != null)
    {
      return pstmt;
    }
    else
    {
      makePreparedStatement(keyName, command, mode, prepStmtKey);
      pstmt = getPreparedStatement(prepStmtKey);
      if (pstmt == null)
      {
        Logit("Internal Error: PreparedStatement object should have been found!", func);
      }
      return pstmt;
    }
  } // END of procurePreparedStatement()
  /**
   * Builds the order by list, using the "ci_" twin of a key when it exists; e.g. descending on
   * idx10_8 with a ci_idx10_8 column and primary key idx0_4 gives "ci_idx10_8 desc,idx0_4 desc".
   */
  private String makeSqlOrderBy( String searchKeyName, String primaryKeyName, boolean desc )
  {
      String orderBy = searchKeyName;
  
      if (isMSSQLEBCDIC())
        orderBy = "cast(" + searchKeyName + " AS VARCHAR(MAX))";

      if(isEbcdicBinaryColumn() || doesEbcdicColumnExist(searchKeyName)) {
        if (doesEbcdicColumnExist(searchKeyName))
        {
            Logit(PGM + ":.makeSqlWhere " , getEbcdicColumnEquivalent(searchKeyName) + " ebcdic column is going to be used.");
            orderBy = getEbcdicColumnEquivalent(searchKeyName);
        }
        else
        {
            Logit(PGM + ":.makeSqlWhere " , "Flag useEbcdicBinaryColumn is on, but there is no ebcdic column created!");
        }
      }
      
      if (desc)
          orderBy += " desc";
      
      if (isMSSQLEBCDIC()) 
          orderBy = orderBy + " COLLATE " + getMSSQLCodepageCollation();            
  
      if (primaryKeyName != null){
         if (doesEbcdicColumnExist(primaryKeyName)) {
           orderBy += "," +  getEbcdicColumnEquivalent(primaryKeyName);
         } else {
           orderBy += "," +  primaryKeyName;
         }
        
         if(desc)
           orderBy += " desc";
      }
      return( orderBy );
  }
  /**
   * Indexed files set every column with "= ?" in column order, so parameter i+1 is column i and
   * the where key follows; other files get the first column name alone.
   */
  private String makeSqlSet()
  {
    StringBuffer sbuf = new StringBuffer();
    if(fileType != FILETYPE.INDEXED)
    {
      return columns.get(0).getName();
    }
    int numOfColumns = 0;
    for(int i = 0; i < columns.size(); i++)
    {
      SqlColumn col = columns.get(i);
      if(++numOfColumns > 1)
        sbuf.append(",");
      sbuf.append(col.getName()).append(" = ?");
    } // for
    String str = sbuf.toString();
    return(str);
  } // private String makeSqlSet() 
  /**
   * Generic deletes: the caller later replaces the trailing "?" with its own parameter text.
   */
  private String makeSqlWhereDelete(String keyName)
  {
    if (isMSSQLEBCDIC())
    {
      String complexWhere = "cast(" + keyName + " AS VARCHAR(MAX)) COLLATE" + getMSSQLCodepageCollation()
          + comparator + " ?";
      return(complexWhere);
    }
    return(keyName + " " + comparator + " ?");
  }
  /**
   * E.g. key idx10_8 with mode 1 gives "idx10_8 >= ?", or "ci_idx10_8 >= ?" when that twin column
   * exists.
   */
  private String makeSqlWhere(String keyName)
  {
    if (isMSSQLEBCDIC())
    {
      String complexWhere = "cast(" + keyName + " AS VARCHAR(MAX)) COLLATE" + getMSSQLCodepageCollation()
          + comparator + " ?";
      return (complexWhere);
    }
    if(isEbcdicBinaryColumn() || doesEbcdicColumnExist(keyName)) {
        if (doesEbcdicColumnExist(keyName))
        {
            Logit(PGM + ":.makeSqlWhere " , keyName + " ebcdic column is going to be used.");
            return (getEbcdicColumnEquivalent(keyName) + " " + comparator + " ?");
        }
        else
        {
            Logit(PGM + ":.makeSqlWhere " , "Flag useEbcdicBinaryColumn is on, but there is no ebcdic column created!");
        }
    }
    return(keyName + " " + comparator + " ?");
  }
  /**
   * A column counts when it starts with "ci_" and ends with the key name (with "ci_" added if
   * missing); without a loaded column list the columns are read from the database on every call.
   */
  private boolean doesEbcdicColumnExist (String keyName) {
    if (columns != null) {
      if (keyName.toLowerCase().startsWith("ci_")) {
        Predicate<SqlColumn> p1 = s -> s.getName().toLowerCase().startsWith("ci_") && s.getName().toLowerCase().endsWith(keyName.toLowerCase());
        return (columns.stream().anyMatch(p1));
      } else {
        String keyNameWithPrefix = "ci_" + keyName;
        Predicate<SqlColumn> p1 = s -> s.getName().toLowerCase().startsWith("ci_") && s.getName().toLowerCase().endsWith(keyNameWithPrefix.toLowerCase());
        return (columns.stream().anyMatch(p1));
      } 
    } else {
      Vector<SqlColumn> tempColumns = SqlColumn.getColumns(sqlTableName, conn, dbms, driverMajorVersion, !Utilities.isCurrentEnviromentCICS());
      if (keyName.toLowerCase().startsWith("ci_")) {
        Predicate<SqlColumn> p1 = s -> s.getName().toLowerCase().startsWith("ci_") && s.getName().toLowerCase().endsWith(keyName.toLowerCase());
        return (tempColumns.stream().anyMatch(p1));
      } else {
        String keyNameWithPrefix = "ci_" + keyName;
        Predicate<SqlColumn> p1 = s -> s.getName().toLowerCase().startsWith("ci_") && s.getName().toLowerCase().endsWith(keyNameWithPrefix.toLowerCase());
        return (tempColumns.stream().anyMatch(p1));
      }
    }
  }
  /**
   * Returns the first "ci_" column ending with keyName, or keyName itself when there is none.
   */
  private String getEbcdicColumnEquivalent (String keyName) {
    Predicate<SqlColumn> p1 = s -> s.getName().toLowerCase().startsWith("ci_") && s.getName().toLowerCase().endsWith(keyName.toLowerCase());
    Optional<SqlColumn> isColumnFound =  columns.stream().filter(p1). findFirst();
    if (isColumnFound.isPresent()) {
      return isColumnFound.get().getName();
    } else {
      return keyName;
    }
  }
  /**
   * One placeholder per column, or a single one for sequential files, which only insert the data.
   */
  private String makeSqlInsertPlaceHolders() // placeholders for the insert statement of WRITE
  {
    StringBuffer sbuf = new StringBuffer();
    if(fileType == FILETYPE.SEQUENTIAL)
    {
      sbuf.append('?');
    } // for sequential file
    else {
      for(int i = 0; i < columns.size(); i++)
      {
            if(i > 0)
                sbuf.append(',');
            sbuf.append('?');
        } // for each column
    }
    String str = sbuf.toString();
    return(str);
  } // makeSqlInsertPlaceHolders()

  /**
   * Maps the start mode to the SQL comparison and its name; an unknown mode logs a warning and
   * falls through to EQ, e.g. mode 5 gives "=".
   */
  private void makeComparator(int mode)
  {
    String func = ".makeComparator(): ";
    switch (mode)
    {
      default:
        Logit("WARNING: VALID START COMPARATORS ARE =, >, >=, <, <=, LIKE. ASSUMED = ", func);
      case 0:
        comparator = "=";
        operator = "EQ";
        break;
      case -2:
        comparator = "<";
        operator = "LT";
        break;
      case -1:
        comparator = "<=";
        operator = "LE";
        break;
      case 2:
        comparator = ">";
        operator = "GT";
        break;
      case 1:
        comparator = ">=";
        operator = "GE";
        break;
      case 3:
        comparator = "like";
        operator = "LIKE";
        break;
    } // switch
    return;
  }

	/**
	 * Prepares the WRITE or REWRITE statement and binds the record at parameter 1; indexed files
	 * then bind each key column built from slices of the record, and relative files bind the
	 * integer key at parameter 2.
	 */
	public PreparedStatement fillStatementParameterValues(String operation, int mode, Variable fromVar) throws SQLException {
		String func = " ."+ "fillStatementParameterValues()"+" ";

		// "data" only serves as part of the statement cache key.
		String keyName = "data";
		PreparedStatement pStmt = procurePreparedStatement(keyName, operation, mode);

		byte[] data;
		if (dependingOn == null) {
			data = fromVar.toByteArray();
		}
		else {
			// Variable length records give only as many bytes as DEPENDING ON says.
			data = fromVar.toByteArray(dependingOn.toInt()); 
		}

		pStmt.setBytes(1, data);
		
		if (LOGVDB) {
			String colName = "";
			if (columns.size() > 0) {
				colName = (columns.get(0) == null ? "" : columns.get(0).getName());
			}		
			System.out.println("Column: " + colName);
			System.out.println(PGM + " ."+ "fillStatementParameterValues()"+
					" : pStmt.setBytes(1, <hex representation of byte array next line>)");
			System.out.println(DatatypeConverter.printHexBinary(data));		  
		}
					
		switch (fileType) {
		case INDEXED:
			for (int i=1; i< columns.size(); i++) { // The first column is a blob with the entire record. The other columns only contain the keys.
				SqlColumn col = columns.get(i);

				byte[] dat = new byte[col.getLength()];

				//fill the data item
				int runningOffset = 0;
				// For "ci_" columns each part is encoded; parts listed as non-text for ci_n
				// columns are copied unchanged.
				if (col.getName().toLowerCase().startsWith("ci_")) {
					List<Integer> keys = new ArrayList<>();

					if (col.getName().toLowerCase().startsWith("ci_n"))
						keys = getKeyTypes(col.getName(), col.getName().toLowerCase().endsWith(primaryKeyColumn.toLowerCase()));

					for (int j=0; j<col.getComponentCount(); j++) {

						// A part beyond the column or the record ends the column; with exceptions
						// off, the rest of the column stays zero.
						if (col.getLength(j) > dat.length-runningOffset
								|| col.getLength(j)+col.getOffset(j) > data.length) {

							if (ThrowExceptions(null)) {
								closeResultSet();
								LogAndThrowException("VDB: Column mismatch '"+col.getName()+"' with original file definition. " +
										"Has a COBOL record element length changed since the file/table was created?",true)	;
							}
							break;
						}

						if (!keys.isEmpty() && keys.contains(j)) {
							//Do not convert to EBCDIC
							System.arraycopy(data, col.getOffset(j), dat, runningOffset, col.getLength(j));
						} else {
							// The whole record is encoded and the part is then taken at its
							// original offset, which lines up only when the encoding gives one
							// byte per character.
							String colKeyValue = new String(data, StandardCharsets.ISO_8859_1);
							String encoding = "Cp277";

							// A byte encoding set on Variable overrides Cp277.
							if (Variable.getByteEncoding()!=null) {
								encoding = Variable.getByteEncoding();
							}

							try {
								System.arraycopy(colKeyValue.getBytes(encoding), col.getOffset(j), dat, runningOffset, col.getLength(j));
							} catch (UnsupportedEncodingException e) {
								String why = e.getMessage();
								if (LogSetup.IS_LOGGING) {
									LogSetup.LOGGER.fine(PGM + " ."+ "fillStatementParameterValues()"+
											" UnsupportedEncodingException="+why);
								}
								else if (LOGVDB) {
									System.out.println(PGM + " ."+ "fillStatementParameterValues()"+
											" UnsupportedEncodingException="+why);						
								}
							}
						}
						runningOffset += col.getLength(j);
					}
				} else {
					for (int j=0; j<col.getComponentCount(); j++) {

						if (col.getLength(j) > dat.length-runningOffset
								|| col.getLength(j)+col.getOffset(j) > data.length) {

							if (ThrowExceptions(null)) {
								closeResultSet();
								LogAndThrowException("VDB: Column mismatch '"+col.getName()+"' with original file definition. " +
										"Has a COBOL record element length changed since the file/table was created?",true)	;
							}
							break;
						}
						System.arraycopy(data, col.getOffset(j), dat, runningOffset, col.getLength(j));
						runningOffset += col.getLength(j);
					}
				}

				// Key column i goes to parameter i+1, after the data at parameter 1.
				pStmt.setBytes(i+1, dat);
								
				if (LOGVDB) {
				  System.out.println("Column: " + col.getName());
				  System.out.println(PGM + " ."+ "fillStatementParameterValues()"+
				      			" : pStmt.setBytes("+(i+1)+",<hex representation of byte array next line>)");
				  System.out.println(DatatypeConverter.printHexBinary(dat));		  
				}			
			}
			break;

		case RELATIVE:
			// Relative files bind the integer key as the second parameter.
			pStmt.setInt(2, keyArray[0].toInt());
			break;

		case SEQUENTIAL:
			break;

		default:
			assertVDB(false,"unknown filetype "+fileType);

		}

		return pStmt;	
	}

	/**
	 * @return boolean
	 */
	public boolean isMSSQLEBCDIC() {
		// Read on every call, so the property can be changed at run time.
		String property = System.getProperty("sql.file.useMSSQLcollateEbcdic");
		return Boolean.valueOf(property);
	}

	/**
	 * @return String
	 */
	public String getMSSQLCodepageCollation() {
		// Code page 277 gets its own collation; every other value, including none, gets the 037
		// one. The spaces around the names keep them separate words when concatenated.
		String property = System.getProperty("sql.file.ebcdicCodepage");

		Codepage codepage = Codepage.parseCodepage(property);

		switch (codepage) {
		case CODEPAGE_277:
			return " SQL_EBCDIC277_2_CP1_CS_AS ";
		default:
			return " SQL_EBCDIC037_CP1_CS_AS ";
		}
	}

	/**
	 * To know if the column with EBCDIC binary values is used,
	 * from the 'sql.file.useEbcdicBinaryColumn' system property
	 * @return boolean
	 */
	public boolean isEbcdicBinaryColumn() {
		// Read on every call.
		String property = System.getProperty("sql.file.useEbcdicBinaryColumn");
		return Boolean.valueOf(property);
	}
	
	/**
	 * Get the positions of the non-text ('n') key parts from the 'OUTFILE-PRIMARY-TYPES' or
	 * 'OUTFILE-ALTKEY-TYPES' system property, or else from the key name
	 * @param keyName
	 * @param isPrimaryKey 
	 * @return list of key part positions
	 */
	private List<Integer> getKeyTypes(String keyName, boolean isPrimaryKey) {
		// Gives the positions marked "n" in the property list, e.g. "[x, n, x]" gives [1]; without
		// the property the positions come from the ci_n column name.
		String keyTypes = null;
		List<Integer> keyIndexes = new ArrayList<>();
		
		if (isPrimaryKey)
			keyTypes = System.getProperty("OUTFILE-PRIMARY-TYPES");
		else {
			keyTypes = System.getProperty("OUTFILE-ALTKEY-TYPES");
		}
		
		if (keyTypes != null) {
			String[] keyTypesArray = keyTypes.replaceAll("[\\[\\]]", "")
						.replaceAll("\\s","")
						.split(",");
			
			for (int index = 0; index < keyTypesArray.length; index++) {				
				if (keyTypesArray[index].equals("n"))
					keyIndexes.add(index);
			}
			
		} else
			keyIndexes = getKeyTypesFromColumnName(keyName);
		
		return keyIndexes;
	}
	
	/** Get the key numbers from 'ci_n'
	 * @param columnName
	 * @return list of key part positions
	 */
	private List<Integer> getKeyTypesFromColumnName(String columnName) {
		
		// Reads the digits between "ci_n" and "_idx", one position per digit, e.g. "ci_n02_idx..."
		// gives [0, 2].
		if (columnName.toLowerCase().startsWith("ci_n")) {
			int startIndex = 4;
			String indexes = columnName.substring(startIndex, (columnName.toLowerCase().indexOf("_idx")));
			List<String> keyIndexes = Arrays.<String> asList(indexes.split("(?<=.)"));

			return keyIndexes.stream()
					.map(Integer::parseInt)
					.collect(Collectors.toList());
		}

		return new ArrayList<>();
	}
		
	/**
	 * Generate an EBCDIC keyname with key positons as prefix
	 * @param keyName
	 * @param isPrimaryKey
	 * @return keyName String
	 */
	public String generateEbcdicIndexKeyName(String keyName, boolean isPrimaryKey) {
		// E.g. non-text positions [0, 2] on key idx10_8 give "ci_n02_idx10_8", and no such
		// positions give "ci_idx10_8".
		List<Integer> keyNonTextTypes = getKeyTypes(keyName, isPrimaryKey);
	
		if (keyNonTextTypes.size() > 0) {
			String prefixType = keyNonTextTypes.
									stream()
									.map(String::valueOf)
									.collect(Collectors.joining(""));
			return "ci_n"+prefixType+"_"+keyName;
		}

		return "ci_"+keyName;
	}
	/**
	 * @return boolean
	 */
	public boolean isBatchInsertMode() {
		// Read on every call.
		String property = System.getProperty("sql.file.useBatchInsert");
		return Boolean.valueOf(property);
	}

	/**
	 * @return int batch size, 0 when not set
	 */
	public int getBatchInsertSize() {
		// A non-numeric batch size throws NumberFormatException.
		String property = System.getProperty("sql.file.useBatchInsert.batchSize");

		if (property != null && !property.isEmpty()) {
			return Integer.valueOf(property);
		}

		return 0;
	}

	/**
	 * @param string sqlState
	 * @return boolean
	 */
	private boolean isDupKey(String sqlState) {

		// Both SQLSTATEs count as a duplicate key.
		if (sqlState == null)
			return false;

		return (sqlState.equals("23505") 		// PostgreSQL
				|| sqlState.equals("23000"));	// MSSQL Server
	}

	/** *****SQL PERFORMING METHODS******
	 * @param Variable (record)
	 * @return boolean: failure true
	 */
	public boolean insert(Variable fromVar)
	{
		// Writes one record: queued deletes are sent first, the record and its keys are bound,
		// then the row is inserted at once or added to a batch. Returns true on failure, with
		// status 22 for a duplicate key.
		String func = "write()" + ": ";

		// Process pending batched deletes before writing
		if (BATCH_UPDATE_THRESHOLD > 0 && deletePreparedStmt!=null
				&& deleteBuffer > 0) {
			// Pending batched deletes must reach the database before a write.
			boolean errorOccurred = processDeleteWhenOperChanged();
			if (errorOccurred) {
				throw new IllegalStateException("While in batch update mode, unprocessed delete batch failed when op mode changed to write ops before processing deletes");
			}
		}

		if (dependingOn == null) {
			record1 = fromVar.toByteArray();
		}
		else {
			record1 = fromVar.toByteArray(dependingOn.toInt());
		}

		if (fileType != FILETYPE.SEQUENTIAL) {
			// Kept as current primary key for a REWRITE or DELETE after this write.
			primeKey1 = getKeyData(keyArray[0]);	     
		}
		
		// The WRITE state lets a following REWRITE go through the UPDATE statement.
		readState = READSTATE.WRITE;

		// Batch mode
		boolean isBatchMode = isBatchInsertMode();
		int batchSize = getBatchInsertSize();
		int numOfRowsInserted = 0;
		Savepoint mark = null;

		try {
			PreparedStatement prepStmt = fillStatementParameterValues("WRITE", 0, fromVar);

			// A savepoint per row when commits are buffered, so that a duplicate key can be undone
			// without losing the buffered rows.
			if (!isBatchMode && BuffSize > 0 && supportsSavepoints) {
				mark = conn.setSavepoint("mark");
			}

			if (isBatchMode) {         
				// The cache hands back the same statement for every WRITE, so a different one
				// would split the batch.
				if (batchPreparedStmt==null) {
					batchPreparedStmt = prepStmt;
				}
				else if (batchPreparedStmt!=prepStmt) {
					throw new IllegalStateException("While in batching mode, different prepared statement instances encountered which is a signal of issue");
				}

				prepStmt.addBatch();

				// Assuming 1 row always updated for an insert 
				numOfRowsInserted = 1;

				batchInsertedRows++;
				// Without a positive sql.file.useBatchInsert.batchSize, rows are sent only at
				// close. Otherwise rows are sent only on every batchSize-th
				// insert. Any remainder stays queued in batchPreparedStmt.
				if (batchSize > 0 && batchInsertedRows % batchSize == 0) {
					// Go ahead and insert a batch
					int[] executeBatchResult = prepStmt.executeBatch();

					// Each inserted row must report exactly one row.
					for(int res : executeBatchResult) {
						if(res != 1) {							
							throw new SQLException("At least one of the inserts in the batch updated more than 1 record, which is not expected");
						}
					}

					// Every full batch is committed at once.
					conn.commit();
				}
			} else {
				numOfRowsInserted = prepStmt.executeUpdate();	
			}

			if (!isBatchMode && BuffSize > 0 && supportsReleaseSavepoints) {
				conn.releaseSavepoint(mark);
			}
			// E.g. BuffSize 1000 commits on the 1000th, 2000th insert and so on.
			if (!isBatchMode && BuffSize > 0 && (buffering++ % BuffSize)==0 && !conn.getAutoCommit()) {
				conn.commit();
			}
		}
		catch (SQLException e) {
			if (!isDupKey(e.getSQLState())) {
				closeResultSet();
				// In transform mode the error text goes into the TRANSFORM_MODE_ERR system
				// property and the call returns failure with status 90 instead of throwing.
				if (System.getProperty("TRANSFORM_MODE", "0").equalsIgnoreCase("1")) {
					setIOStatus(-90);
					System.setProperty("TRANSFORM_MODE_ERR", "[ERROR] "+PGM + func + ": Cannot write data into '"
							+ getFilteredFilename() + "' (table name " + sqlTableName + ")" +" because " + e.getMessage() + "SQLState : "+e.getSQLState());
					return true;
				} else {
				LogAndThrowException(PGM + func + ": Cannot write data into '"+getFilteredFilename()+"' (table name " + sqlTableName + ")" +
						" because " + e.getMessage() +  "SQLState : "+e.getSQLState(), true);
			}
			}
			else {
				if (System.getProperty("TRANSFORM_MODE", "0").equalsIgnoreCase("1")) {
					closeResultSet();
					setIOStatus(-90);
					System.setProperty("TRANSFORM_MODE_ERR", "[ERROR] "+PGM + func + ": Duplicate key on WRITE occurred on '"
							+ getFilteredFilename() + "' (table name " + sqlTableName + ")"
							+ " but subsequent commit failed with \n" 
							+ e.getMessage()
							+ "\nSQLState : "+e.getSQLState());
					return true;
				} else {
				try {
					// A duplicate rolls back to the savepoint, commits the earlier buffered rows
					// and restarts the commit count; numOfRowsInserted stays 0, which gives status
					// 22 below.
					if (BuffSize>0 && !conn.getAutoCommit() && buffering > 1) {
						if (supportsSavepoints && mark!=null) {
							conn.rollback(mark);
						}
						conn.commit();
					}
					buffering = 0;
				}
				catch (SQLException e1) {
					closeResultSet();
					LogAndThrowException(PGM + func + ": Duplicate key on WRITE occurred on '"+getFilteredFilename()+"' (table name " + sqlTableName + ")" +
							" but subsequent commit failed with " + e.getMessage() + "SQLState : "+e.getSQLState(), true);	
				}
			}
		}
		}

		// No row inserted, including the duplicate case, gives 22.
		if (numOfRowsInserted==0) {
			setIOStatus(-22);
			return true;
		}
		else if(numOfRowsInserted>1) {
			setIOStatus(-90);
			Logit("file status="
					+ (fileStatus == null ? "ERROR OTHER" : fileStatus.toText())
					+ ". More than 1 record written. "+ numOfRowsInserted +" records were written. ", "write()" + ": ");
			return true;
		}

		setIOStatus(0);
		return false;

	}


	/**
	 * @param fromVar Variable (record)
	 * @return boolean: returns true if an error occurs
	 */

	public boolean update(Variable fromVar)
	{

		// Rewrites the current record: through the open cursor when possible, otherwise with the
		// prepared UPDATE by primary key; returns true on failure.
		String func = "rewrite()" + ": ";

		int numOfRowsUpdated = 0;

		byte[] data;
		if (dependingOn == null) {
			data = fromVar.toByteArray();
		}
		else {
			data = fromVar.toByteArray(dependingOn.toInt()); 
		}

		// Update file cursors only work for records provided from SQL database.
		// Test for record1!=null required - update file cursors can only rewrite records previously read.
		// Further constraint: Records are returned from SEQUENTIAL or DYNAMIC access modes only. 
		// Note: Use the record key to test for record change. The other columns are unknown.
		// Not used for DB2 or Oracle.

		boolean isDisableCursorsLocal = isDisableCursorCompatible && DISABLE_SQLCURSORS;

		// The cursor path needs cursors enabled, an open result set, an engine other than
		// DBMS.ORACLE or DBMS.DB2, and SEQUENTIAL access, or DYNAMIC access with the primary key
		// unchanged from the current record.
		if (!isDisableCursorsLocal &&
				resultSet != null && dbms != DBMS.ORACLE && dbms != DBMS.DB2 && (
						accessMode == ACCESSMODE.SEQUENTIAL || (accessMode == ACCESSMODE.DYNAMIC && 
						(record1==null || isKeyInRecordEqual(0, data, record1)
								))))
		{

			// Only allowed after a successful read or a write; otherwise status 43.
			if (record1==null ||
					!(	readState == READSTATE.READNEXT_DESC || readState == READSTATE.READNEXT_ASC
					||  readState == READSTATE.READPREV_DESC || readState == READSTATE.READPREV_ASC || readState == READSTATE.READRAND
					||  readState == READSTATE.WRITE
					))
			{
				setIOStatus(-43);
				Logit("file status="
						+ (fileStatus == null ? "ERROR_LOGIC_REWRITE_NOT_AFTER_READ" : fileStatus.toText())
						+ ". Record cannot be rewritten. Previous access to file (sql table) must be successful 'READ'."
						, "rewrite()" + ": ");
				readState = READSTATE.ERROR;
				return true;
			}

			// After a WRITE the record is not in the result set, so the UPDATE below is used.
			if (readState != READSTATE.WRITE) {

				try {

					// The cursor sits on the look-ahead row, so it moves back one against the read
					// direction; without a look-ahead it is past the end, so last() or first()
					// finds the current row.
					if (record2!=null) {
						if (readState == READSTATE.READNEXT_ASC || readState == READSTATE.READPREV_DESC || readState == READSTATE.READRAND) {
							resultSet.previous();
						}
						else {
							resultSet.next();
						}
					}
					else if (readState == READSTATE.READNEXT_ASC || readState == READSTATE.READPREV_DESC || readState == READSTATE.READRAND) {
						resultSet.last();
					}
					else {
						resultSet.first();
					}

					resultSet.updateBytes(1, data);
					switch (fileType) {
					case INDEXED:
						for (int i=1; i< columns.size(); i++) {

							SqlColumn col = columns.get(i);
							byte[] dat = new byte[col.getLength()];

							//fill the data item
							int runningOffset = 0;
							for (int j=0; j<col.getComponentCount(); j++) {
								// ci_n columns take their non-text parts from the column name
								// only.
								if (col.getName().toLowerCase().startsWith("ci_n")) {
									List<Integer> keys = getKeyTypesFromColumnName(col.getName());

									if (!keys.isEmpty() && keys.contains(j)) {
										//Do not convert to EBCDIC
										System.arraycopy(data, col.getOffset(j), dat, runningOffset, col.getLength(j));	
									} else {
										try {
											String colKeyValue = new String(data, StandardCharsets.ISO_8859_1);
											String encoding = "Cp277";

											if (Variable.getByteEncoding()!=null) {
												encoding = Variable.getByteEncoding();
											}

											System.arraycopy(colKeyValue.getBytes(encoding), col.getOffset(j), dat, runningOffset, col.getLength(j));
										} catch (UnsupportedEncodingException e) {
											LogAndThrowException(PGM + func + ": Unsupported Encoding for '"+col.getName()+"' (table name " + sqlTableName + ")" +
													" because " + e.getMessage() +  "SQLState : "+e.getMessage(), true);
										}
									}
								} else if (col.getName().toLowerCase().startsWith("ci_")) {
									try {
										String colKeyValue = new String(data, StandardCharsets.ISO_8859_1);
										String encoding = "Cp277";

										if (Variable.getByteEncoding()!=null) {
											encoding = Variable.getByteEncoding();
										}

										System.arraycopy(colKeyValue.getBytes(encoding), col.getOffset(j), dat, runningOffset, col.getLength(j));
									} catch (UnsupportedEncodingException e) {
										LogAndThrowException(PGM + func + ": Unsupported Encoding for '"+col.getName()+"' (table name " + sqlTableName + ")" +
												" because " + e.getMessage() +  "SQLState : "+e.getMessage(), true);
									}
								} else {
									System.arraycopy(data, col.getOffset(j), dat, runningOffset, col.getLength(j));	
								}

								runningOffset += col.getLength(j);
							}

							resultSet.updateBytes(i+1, dat);													
						}
						break;

					case RELATIVE:
					case SEQUENTIAL:
						break;

					default:
						assertVDB(false,"unknown Filetype "+fileType);
						return true;
					}

					// Then the cursor returns to the look-ahead row so the browse can continue.
					resultSet.updateRow();
					// Move the cursor on after the row update
					if (record2!=null) {
						if (readState == READSTATE.READNEXT_ASC || readState == READSTATE.READPREV_DESC || readState == READSTATE.READRAND) {
							resultSet.next();
						}
						else {
							resultSet.previous();
						}
					}
					else {
						resultSet.next();
					}
					numOfRowsUpdated = 1;
				}
				catch (SQLFeatureNotSupportedException e) { 	// Try the PreparedStatement. Has no cursor.
					numOfRowsUpdated = 0;
				}
				catch (SQLException e) {
					closeResultSet();
					setIOStatus(-23);
					Logit("file status="
							+ (fileStatus == null ? "ERROR_INVALID_KEY_RANDOM_RECORD_MISSING" : fileStatus.toText())
							+ ". Record cannot be rewritten. " + e.getMessage()
							, "rewrite()" + ": ");
					readState = READSTATE.ERROR;
					return true;
				}
			}
		}

		if (numOfRowsUpdated==0) 
		{	// Try the SQL UPDATE operation.
			try {
				PreparedStatement prepStmt = fillStatementParameterValues("REWRITE", 0, fromVar);
				// Set the key 0 as the last parameter.
				String keyName = getIdxName(keyArray[0]);
				// The primary key goes after all set columns, as parameter columns.size()+1,
				// encoded with Cp277 for a "ci_" key column.
				if (doesEbcdicColumnExist(keyName)) {
					if (keyName.toLowerCase().startsWith("ci_")) {
						String colKeyValue = new String(getKeyData(keyArray[0]), StandardCharsets.ISO_8859_1);
						byte[] originalKeyEbcdic = colKeyValue.getBytes(Charset.forName("Cp277"));						
						prepStmt.setBytes(columns.size()+1, originalKeyEbcdic);												
					} else {
						prepStmt.setBytes(columns.size()+1, getKeyData(keyArray[0]));
					}
				} else {					
					prepStmt.setBytes(columns.size()+1, getKeyData(keyArray[0]));
				}
				if (isDisableCursorsLocal && BATCH_UPDATE_THRESHOLD > 0) {
					if (rewritePreparedStmt==null) {
						rewritePreparedStmt = prepStmt;
					} else if (rewritePreparedStmt != prepStmt) {
						throw new IllegalStateException(
								"While in rewrite batching mode, different prepared statement instances encountered which is a signal of issue"
								);
					}
					prepStmt.addBatch();
					// Assuming 1 row always updated for an update
					numOfRowsUpdated = 1;
					rewriteBuffer++;
					// E.g. with threshold 50 the 50th rewrite sends the batch; a row count sum
					// other than 50 reports the last rewrite as not found.
					if (rewriteBuffer >= BATCH_UPDATE_THRESHOLD) {
						int[] rowsUpdated = prepStmt.executeBatch();
						int totRowsUpdated = IntStream.of(rowsUpdated).sum();
						conn.commit();
						rewriteBuffer = 0; // Reset
						
						if (totRowsUpdated == BATCH_UPDATE_THRESHOLD) {
							numOfRowsUpdated = 1;
						} else {																					
							numOfRowsUpdated = 0;
						}						
					}
				} else {
					numOfRowsUpdated = prepStmt.executeUpdate();
					// Commits every BuffSize updates, or when one update touches more rows than
					// BuffSize; e.g. 150 rows with BuffSize 100 commits and adds 149 to the count.
					if (BuffSize>0 && ((buffering++ % BuffSize)==0 || numOfRowsUpdated>BuffSize)) {
						if (!conn.getAutoCommit()) {
							conn.commit();
							buffering += numOfRowsUpdated - 1;
						}
					}
				}
			} catch (SQLException e) {
				closeResultSet();
				LogAndThrowException(PGM + func + ": Cannot retrieve data into variable for '"+getFilteredFilename()+"' " +
						"Because: " + e.getMessage(), true);			
			}

		}

		if (numOfRowsUpdated==0) {
			setIOStatus(-23);
			Logit("file status="
					+ (fileStatus == null ? "ERROR_INVALID_KEY_RANDOM_RECORD_MISSING" : fileStatus.toText())
					+ ". No record rewritten because no record is found. "
					, "rewrite()" + ": ");
			warning("update", "invalid key, random record missing");
			return true;
		}

		setIOStatus(0);
		return false;
	}

    /**
     * Executes and commits the deletes waiting in the batch.
     * 
     * @return true on error
     */
    public boolean processDeleteWhenOperChanged() throws RuntimeException {
        // Sends the queued batched deletes and commits; the summed row counts must equal the
        // number queued, otherwise it throws.
        String func = ".processDeleteWhenOperChanged(): ";
        
        boolean isDisableCursorsLocal = isDisableCursorCompatible && DISABLE_SQLCURSORS;

        try {
            if (isDisableCursorsLocal && BATCH_UPDATE_THRESHOLD > 0) {
                if (deletePreparedStmt != null && deleteBuffer > 0) {
                    int[] rowsUpdated = deletePreparedStmt.executeBatch();
                    int totRowsDeleted = IntStream.of(rowsUpdated).sum();
                    if (totRowsDeleted != deleteBuffer) {
                        throw new SQLException("At least one of the deletes in the batch deleted more than 1 record, which is not expected");
                    }
                    
                    deleteBuffer = 0;
                    deletePreparedStmt = null;
                }
                if (! conn.getAutoCommit()) {
                    conn.commit();
                }
            }
            return false;
        } catch (SQLException e) {
            closeResultSet();
            LogAndThrowException(PGM + func + ": Cannot delete for '" + getFilteredFilename() + "' Because: " + e.getMessage(), true);
            return true;
        }
    }

    /**
     * delete - deletes the current record, through the cursor when possible, otherwise by its primary key. A
     * SEQUENTIAL file must have been read before.
     *
     * @return true on error
     */
    public boolean delete() {
        String func = ".delete(): ";

        // SEQUENTIAL access may delete only right after a successful read; otherwise 43.
        if (accessMode == ACCESSMODE.SEQUENTIAL && readState != READSTATE.READNEXT_DESC
                && readState != READSTATE.READNEXT_ASC && readState != READSTATE.READPREV_DESC
                && readState != READSTATE.READPREV_ASC && readState != READSTATE.READRAND) {
            setIOStatus(-43);
            Logit("file status=" + (fileStatus == null ? "ERROR_LOGIC_DELETE_NOT_AFTER_READ" : fileStatus.toText())
                    + ". Record cannot be deleted. Previous access to SEQUENTIAL file must be a successful 'READ'.",
                    func);
            readState = READSTATE.ERROR;
            warning("delete", "invalid operation, delete not after read");
            return true;
        }

        int numOfRowsDeleted = 0;
        
        boolean isDisableCursorsLocal = isDisableCursorCompatible && DISABLE_SQLCURSORS;

        // The cursor path needs cursors enabled, an engine other than DBMS.ORACLE or DBMS.DB2, a
        // current record from a read, and the primary key unchanged since that read.
        if (!isDisableCursorsLocal && dbms != DBMS.ORACLE && dbms != DBMS.DB2 && record1 != null
                && (readState == READSTATE.READNEXT_DESC || readState == READSTATE.READNEXT_ASC
                        || readState == READSTATE.READPREV_DESC || readState == READSTATE.READPREV_ASC
                        || readState == READSTATE.READRAND)
                && isEqual(getKeyData(keyArray[0]), primeKey1)) {

            try {
                boolean found;
                // The cursor sits on the look-ahead row, so one step against the read direction
                // reaches the current row.
                if (readState == READSTATE.READNEXT_ASC || readState == READSTATE.READPREV_DESC) {
                    found = retrieveOneRecord(false, WhichRecord.CURRENT);
                } else {
                    found = retrieveOneRecord(true, WhichRecord.CURRENT);
                }
                // without a current row, the record is deleted by key below
                if (found) {
                    // After deleteRow the current slot takes the previous row and the cursor is
                    // stepped back the other way.
                    resultSet.deleteRow();
                    record1 = record0;
                    primeKey1 = null;
                    altKey1 = null;
                    numOfRowsDeleted = 1;
                    if (readState == READSTATE.READNEXT_ASC || readState == READSTATE.READPREV_DESC) {
                        retrieveOneRecord(true, WhichRecord.CURRENT);
                    } else {
                        retrieveOneRecord(false, WhichRecord.CURRENT);
                    }
                    record1 = record0;
                }
            } catch (SQLFeatureNotSupportedException sfnsex) {
                numOfRowsDeleted = 0;
            } catch (SQLException sq) {
                closeResultSet();
                setIOStatus(-23);
                Logit("file status="
                        + (fileStatus == null ? "ERROR_INVALID_KEY_RANDOM_RECORD_MISSING" : fileStatus.toText())
                        + ". Record cannot be deleted. No record found to be deleted. ", func);
                readState = READSTATE.ERROR;
                warning("delete", "invalid key, random record missing");
                return true;
            }

        }
        if (numOfRowsDeleted == 0) {
            try {
                // The key path deletes by primary key.
                PreparedStatement prepStmt = procurePreparedStatement(keyNameArray[0], "DELETE", 0);
                if (fileType == FILETYPE.INDEXED) {
	                if (doesEbcdicColumnExist(keyNameArray[0])) {
	                    String keyColumn = null;
	                    if (keyNameArray[0].toLowerCase().startsWith("ci_")) {
	                        keyColumn = keyNameArray[0];
	                    } else {
	                        keyColumn = getEbcdicColumnEquivalent(keyNameArray[0]);
	                    }
	                    if (keyColumn != null && keyColumn.toLowerCase().startsWith("ci_")) {
	                        String colKeyValue = new String(getKeyData(keyArray[0]), StandardCharsets.ISO_8859_1);
	                        byte[] originalKeyEbcdic = colKeyValue.getBytes(Charset.forName("Cp277"));
	                        prepStmt.setBytes(1, originalKeyEbcdic);
	                    } else {
	                        prepStmt.setBytes(1, getKeyData(keyArray[0]));
	                    }
	                } else {
	                    prepStmt.setBytes(1, getKeyData(keyArray[0]));
	                }
                } else {
                	prepStmt.setInt(1, keyArray[0].toInt());
                }

                // Queued like rewrites: a batch summing to exactly the threshold counts as one
                // deletion, more than that as several (status 90), fewer as none (status 23).
                if (isDisableCursorsLocal && BATCH_UPDATE_THRESHOLD > 0) {
                    if (deletePreparedStmt == null) {
                        deletePreparedStmt = prepStmt;
                    } else if (deletePreparedStmt != prepStmt){
                        throw new IllegalStateException("While in delete batching mode, different prepared statement instances encountered which is a signal of issue");
                    }
                    prepStmt.addBatch();
                    numOfRowsDeleted = 1;
                    ++deleteBuffer;
                    if (deleteBuffer >= BATCH_UPDATE_THRESHOLD) {
                        int[] rowsUpdated = prepStmt.executeBatch();
                        int totRowsUpdated = IntStream.of(rowsUpdated).sum();
                        conn.commit();
                        deleteBuffer = 0;
                        if (totRowsUpdated == BATCH_UPDATE_THRESHOLD) {
                            numOfRowsDeleted = 1;
                        } else if (totRowsUpdated > BATCH_UPDATE_THRESHOLD){
                            numOfRowsDeleted = 2;
                        } else {
                            numOfRowsDeleted = 0;
                        }
                    }
                } else {
                                        
	                numOfRowsDeleted = prepStmt.executeUpdate();
	                // Same commit rule as REWRITE.
	                if (BuffSize > 0 && (buffering++ % BuffSize == 0 || numOfRowsDeleted > BuffSize)) {
	                    if (!conn.getAutoCommit()) {
	                        conn.commit();
	                        buffering += numOfRowsDeleted - 1;
	                    }
	                }
                }
            } catch (SQLException sq) {
                closeResultSet();
                LogAndThrowException(PGM + func + ": Cannot delete for '" + getFilteredFilename() + "' Because: "
                        + sq.getMessage(), true);
            }
        }
        if (numOfRowsDeleted == 0) {
            setIOStatus(-23);
            Logit("file status="
                    + (fileStatus == null ? "ERROR_INVALID_KEY_RANDOM_RECORD_MISSING" : fileStatus.toText())
                    + ". No record is deleted because no record is found. ", func);
            warning("delete", "invalid key, random record missing");
            return true;
        }

        if (numOfRowsDeleted > 1) {
            setIOStatus(-90);
            Logit("file status=" + (fileStatus == null ? "ERROR_OTHER" : fileStatus.toText())
                    + ". More than 1 record deleted, which should not happen. " + numOfRowsDeleted
                    + " records were deleted. ", func);
            readState = READSTATE.ERROR;
            return true;
        }
        
        // With cursors, the next READ NEXT restarts from the deleted key unless the window is at
        // its end during a browse; resetting to OPEN makes it re-query from keyArray.
        if (!isDisableCursorsLocal) {

            resultSetInvalidated = true;
            if (record2 == null
                    && (readState == READSTATE.READNEXT_DESC || readState == READSTATE.READNEXT_ASC
                            || readState == READSTATE.READPREV_DESC || readState == READSTATE.READPREV_ASC)) ;
            else {
                record2 = null;
                record1 = null;
                record0 = null;
                primeKey2 = null;
                primeKey1 = null;
                readState = READSTATE.OPEN;
            }
        }
        setIOStatus(0);
        return false;
    }

    /**
     * delete - deletes the records whose key on the index closest to keyVar equals keyData; a generic delete
     * matches keyData as a key prefix.
     * 
     * @return boolean - returns a Boolean specifying whether the operation has failed. 'true' corresponds to an error.
     */
    public boolean delete(Variable keyVar, byte[] keyData, int mode, boolean generic) {
        // Deletes by key on the index closest to keyVar; a generic delete matches keyData as a
        // prefix. Returns true when nothing was deleted.
        String func = ".delete(): ";

        int numOfRowsDeleted = 0;

        try {

            String keyName = closestIdxName(keyVar);
            if (keyName == null) {
                if (LOGVDB) {
                    System.out.println(PGM + func + ": keyName is null. Exiting with ERROR_INVALID_KEY_RANDOM_RECORD_MISSING");
                }
                setIOStatus(-23);
                return true;
            }
            // Key data longer than the column, e.g. 12 bytes for idx10_8, is cut to the trailing
            // length 8.
            Matcher matcher = IDXCOL_LENGTH_PATTERN.matcher(keyName.trim());
            if (matcher.matches()) {
                String keyLenStr = matcher.group(1);
                int keyLen = Integer.parseInt(keyLenStr);
                if (keyLen < keyData.length) {
                    keyData = Arrays.copyOf(keyData, keyLen);
                    if (LOGVDB) {
                        System.out.println(PGM + func + ": The length of keyData is greater than key length. Key column is " + keyName);
                        System.out.println("keyData is being truncated to key column length of " + keyLenStr);
                    }
                }
            }
            Statement stmt = null;
            PreparedStatement prepStmt = null;
            if (generic) {
                // Mode 3 builds "like".
                String delsqlstmt = makeStatement(keyName, "DELETE GENERIC", 3);
                byte[] byteKeyData;
                if (doesEbcdicColumnExist(keyName) && fileType == FILETYPE.INDEXED) {
                    String colKeyValue = new String(keyData, StandardCharsets.ISO_8859_1);
                    byteKeyData = colKeyValue.getBytes(Charset.forName("Cp277"));
                } else {
                    byteKeyData = keyData;
                }

                if (LOGVDB) {
                    System.out.println("Generic Delete");
                    System.out.println("Key Name: " + keyName);
                    System.out.println(
                            PGM + func + ": prepStmt.setBytes(1, <hex representation of byte array next line>)");
                    System.out.println(DatatypeConverter.printHexBinary(byteKeyData));
                }

                if (dbms == DBMS.SQLSERVER) {
                    String keyByteLen = Integer.toString(byteKeyData.length);
                    // DBMS.SQLSERVER compares the leading bytes with substring and an inline hex
                    // literal instead of LIKE.
                    delsqlstmt = delsqlstmt.replaceFirst(keyName, "substring(" + keyName + ",1," + keyByteLen + ")");
                    delsqlstmt = delsqlstmt.replaceFirst("like", "=");
                    // Drops the trailing "?" of the generated where clause.
                    delsqlstmt = delsqlstmt.substring(0, delsqlstmt.length() - 1) + " 0x"
                            + DatatypeConverter.printHexBinary(byteKeyData);
                } else {
                    // the key is bound as a LIKE prefix, its wildcard characters escaped with '!'
                    delsqlstmt = delsqlstmt.substring(0, delsqlstmt.length() - 1) + "? ESCAPE '!'";
                }
                if (LOGVDB) {
                    System.out.println("PGM + func + query=" + delsqlstmt);
                }

                if (dbms == DBMS.SQLSERVER) {
                    stmt = createTrackedStatement();
                    numOfRowsDeleted = stmt.executeUpdate(delsqlstmt);
                } else {
                    prepStmt = createTrackedPreparedStatement(delsqlstmt);
                    // The key is passed as text with its wildcards escaped and "%" appended, e.g.
                    // "A_B" becomes "A!_B%".
                    prepStmt.setString(1, escapeLikePattern(new String(byteKeyData)) + "%");
                    numOfRowsDeleted = prepStmt.executeUpdate();
                }
            } else {
                String delsqlstmt = makeStatement(keyName, "DELETE", 0);
                prepStmt = createTrackedPreparedStatement(delsqlstmt);
                byte[] byteKeyData;
                if (doesEbcdicColumnExist(keyName) && fileType == FILETYPE.INDEXED) {
                    String colKeyValue = new String(keyData, StandardCharsets.ISO_8859_1);
                    byteKeyData = colKeyValue.getBytes(Charset.forName("Cp277"));
                    prepStmt.setBytes(1, byteKeyData);
                    if (LOGVDB) {
                        System.out.println("Column: " + keyName);
                        System.out.println(PGM + func
                                + ": browseStmt.setBytes(1, <hex representation of byte array next line>)");
                        System.out.println(DatatypeConverter.printHexBinary(byteKeyData));
                    }
                } else {
                    byteKeyData = keyData;
                    prepStmt.setBytes(1, keyData);
                }

                if (LOGVDB) {
                    System.out.println("Key Name: " + keyName);
                    System.out.println(
                            PGM + func + ": prepStmt.setBytes(1, <hex representation of byte array next line>)");
                    System.out.println(DatatypeConverter.printHexBinary(byteKeyData));
                }

                numOfRowsDeleted = prepStmt.executeUpdate();
            }

            // Same periodic commit rule as the other writers.
            if (BuffSize > 0 && (buffering++ % BuffSize == 0 || numOfRowsDeleted > BuffSize) && !conn.getAutoCommit()) {
                conn.commit();
                buffering += numOfRowsDeleted - 1;
            }

            if (stmt != null) {
                stmt.close();
            }

            if (prepStmt != null) {
                prepStmt.close();
            }

            // A buffered connection is committed after every keyed delete as well.
            if (BuffSize > 0 && !conn.getAutoCommit())
                conn.commit();

        } catch (SQLException sq) {
            closeResultSet();
            LogAndThrowException(PGM + func + ": Cannot delete for '" + getFilteredFilename() + "' Because: " + sq.getMessage(), true);
        }

        if (numOfRowsDeleted == 0) {
            setIOStatus(-23);
            Logit("file status="
                    + (fileStatus == null ? "ERROR_INVALID_KEY_RANDOM_RECORD_MISSING" : fileStatus.toText())
                    + ". No record is deleted because no record is found. ", func);
            warning("delete", "invalid key, random record missing");
            return true;
        }
        setIOStatus(0);
        return false;
    }

    /**
     * Escapes the LIKE wildcard characters in value with '!' as escape character.
     */
    private static String escapeLikePattern(String value) {
        // "!" is doubled first so the escapes added after it are not doubled again; e.g. "50%_x!"
        // gives "50!%!_x!!".
        return value.replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }

    /**
     * priorError - returns the last I/O status as a non-positive number.
     *
     * @return
     */
    public synchronized int priorError() {
        return getPriorError();
    }

    public final int getPriorError() {
        // Stored positive, returned negative.
        if (priorErrorCode > 0) {
            return -priorErrorCode;
        }
        return priorErrorCode;
    }

    public final void setPriorError(int priorError) {
        priorErrorCode = priorError;
    }

    /**
     * setIOStatus - stores a status, given as a negative number, as the prior error and in fileStatus. Positive
     * values and 9 count as success.
     */
    public final int setIOStatus(int status) {

        /*
         * Transform into a positive number and put it into the prior error, and into fileStatus unless fileStatus is
         * null. Single digit statuses get a leading zero.
         */
        char[] smallChar = { '0', '0' };

        // E.g. -35 stores 35 and fileStatus "35"; -2 stores 2 and "02"; any non-negative input and
        // -9 store 0.
        if (status < 0) {
            status = -status;
        } else {
            status = 0;
        }
        if (status == 9) {
            status = 0;
        }
        setPriorError(status);

        if (fileStatus != null) {
            if (status == 0) {
                fileStatus.moveZeroes();
            } else if (status < 10) {
                smallChar[1] = (char) (status + '0');
                fileStatus.move(smallChar);
            } else {
                fileStatus.move(status);
            }
        }
        return status;
    }

    /**
     * Decodes the number in x, then calls setIOStatus with its negative. Text that is no number counts as 0.
     * 
     * @param x
     * @return
     */
    public final int setIOStatus(String x) {

        int status = 0;
        try {
            // Integer.decode treats a leading 0 as octal, so "35" gives 35 but "035" gives 29;
            // text that does not parse counts as 0.
            status = Integer.decode(x);
        } catch (Exception e) {
        }
        return setIOStatus(-status);
    }

    /**
     * isOK - returns true when the last status lies between -10 and 10, exclusive.
     */
    public synchronized boolean isOK() {

        int priorErrorCode = getPriorError();
        // E.g. -2 is OK, while -10 or -23 are not.
        return !(priorErrorCode <= -10 || priorErrorCode >= 10);
    }

    /**
     * ThrowExceptions - sets THROWEXCEPTIONS when pleaseDo is not null and returns its value.
     * 
     * @param pleaseDo
     * @return
     */
    public static boolean ThrowExceptions(Boolean pleaseDo) {
        // null only reads the switch; a value sets it and marks it checked, so initFile no longer
        // overrides it.
        if (pleaseDo != null) {
            THROWEXCEPTIONS = (boolean) pleaseDo;
            TECHECKED = true;
        }
        return THROWEXCEPTIONS;
    }

    /**
     * extractKey - copies key num out of record, using the offset and length at the end of its column name.
     * 
     * @param num
     * @param record
     * @return
     */
    public byte[] extractKey(int num, byte[] record) {

        if (keyNameArray == null || num < 0 || num >= keyNameArray.length || record == null) {
            return null;
        }

        // The part after "idx" must be "offset_length": "idx10_8" copies 8 bytes from offset 10,
        // while a composite name such as "idx0_4__20_6" splits into five parts and gives null.
        String[] offlen = keyNameArray[num].substring(keyNameArray[num].indexOf("idx") + "idx".length()).split("_");
        if (offlen.length != 2) {
            return null;
        }

        int off = 0, len = 0;
        try {
            off = Integer.parseInt(offlen[0]);
            len = Integer.parseInt(offlen[1]);
        } catch (Exception e) {
        }

        // Unparsable numbers leave offset and length at 0, giving an empty array.
        if (off < 0 || (off + len > record.length)) {
            return null;
        }

        byte[] ret = new byte[len];
        // Copy into the new byte[]
        System.arraycopy(record, off, ret, 0, len);

        return ret;
    }

    /**
     * Get reference to GlobalSqlConnections
     *
     * @return GlobalSqlConnections The GlobalSqlConnections object shared by the VDB instances.
     */
    public static SqlConnections getGlobalSqlConnections() {
        if (GlobalSqlConnections == null) {
            GlobalSqlConnections = new SqlConnections();
        }
        return GlobalSqlConnections;
    }

    /**
     * isEqual compares two Objects. Two byte[] are equal when their contents are, two Integers when their values
     * are; anything else is not equal.
     *
     * @return
     */
    public static boolean isEqual(Object d1, Object d2) {
        // Byte arrays compare element by element, Integers by value; mixed types, streams and
        // nulls are never equal.
        if (d1 instanceof byte[] && d2 instanceof byte[]) {
            byte[] b1 = (byte[]) d1;
            byte[] b2 = (byte[]) d2;
            if (b1 == null || d2 == null || b1.length != b2.length) {
                return false;
            }
            for (int i = 0; i < b1.length; i++) {
                if (b1[i] != b2[i]) {
                    return false;
                }
            }
            return true;
        }
        if (d1 instanceof Integer && d2 instanceof Integer) {
            Integer i1 = (Integer) d1;
            Integer i2 = (Integer) d2;
            return (i1.intValue() == i2.intValue());
        }

        return false;
    }

    /**
     * isKeyInRecordEqual - compares the bytes of key keyNum in two records. Always true for files that are not
     * indexed.
     *
     * @param keyNum
     * @param d1
     * @param d2
     * @return
     */
    public boolean isKeyInRecordEqual(int keyNum, byte[] d1, byte[] d2) {
        // Reads offset and length from the key name after "idx", e.g. "idx10_8" compares bytes 10
        // through 17 of both records.
        if (fileType != FILETYPE.INDEXED) {
            return true;
        }
        if (keyNum >= keyArray.length) {
            return false;
        }
        String[] offLen = keyNameArray[keyNum].substring(keyNameArray[keyNum].indexOf("idx") + "idx".length()).split("_");
        int start = Integer.parseInt(offLen[0]), end = start + Integer.parseInt(offLen[1]);
        for (int i = start; i < end; i++) {
            if (d1[i] != d2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * isKeyExternal - tests whether the key data lies outside the memory of the record.
     *
     * @param key
     * @param record
     * @return
     */
    public static boolean isKeyExternal(Variable key, Variable record) {
        // A key in another memory block, before the record or at or past its end, is external;
        // e.g. for a record at 100 of length 50, address 149 is inside and 150 outside.
        if (key.getMemory() != record.getMemory()) {
            return true;
        }
        int ka = key.getAddress(), ra = record.getAddress();
        return (ka < ra || ka >= ra + record.getLength());

    }

    /**
     * Logit Logs through LogSetup when logging is on, otherwise to standard output when LOGVDB is set.
     * 
     * @param str
     */
    public static void Logit(String str, String methodName) {
        // Only logs when LogSetup is active or LOGVDB is set.
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.info(PGM + methodName + ": " + str);
        } else if (LOGVDB) {
            System.out.println(PGM + methodName + ": " + str);
        }
    }

    public static void LogAndThrowException(String msg, boolean forceThrow) {
        Logit(msg, "");
        // A forced call always throws; otherwise only when THROWEXCEPTIONS is on.
        if (!THROWEXCEPTIONS && !forceThrow) {
            return;
        }
        throw new RuntimeException(msg);
    }

    /**
     * begin - the equivalent of begin transaction
     */
    public void begin() {
        // Does nothing; commit() and rollback() act on the connection's current transaction.
        return;

    }

    /**
     * commit - the equivalent of commit transaction
     */
    public void commit() {
        try {
            // Only commits on an open manual-commit connection; SQL errors are ignored.
            if (conn != null && !conn.isClosed() && !conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (SQLException sq) {
            return;
        }
    }

    /**
     * rollback - the equivalent of rollback transaction
     */
    public void rollback() {
        try {
            // Only rolls back on an open manual-commit connection; SQL errors are ignored.
            if (conn != null && !conn.isClosed() && !conn.getAutoCommit()) {
                conn.rollback();
            }
        } catch (SQLException sq) {
            return;
        }
    }

    /**
     * recover - the equivalent of recover transaction
     */
    public void recover() {
        return;
    }

    /**
     * Checks an internal condition without the assert key word. Returns 0 if it holds; otherwise sets the I/O status
     * to 90 and returns -90.
     * 
     * @param test
     * @param message
     * @return int 0 is good
     */
    public int assertVDB(boolean test, String message) {
        String func = ".assertVDB(): ";
        // On a failed test: status 90, ERROR state, result set closed, and an exception that is
        // not forced.
        if (!test) {
            // Set the Internal Error;
            setIOStatus(-90);
            readState = READSTATE.ERROR;
            closeResultSet();
            LogAndThrowException(PGM + func + ": VDB subsystem internal error. Problem related to processing database table for COBOL I/O Operation. "
                            + message, false);
            return -90;
        }
        return 0;
    }

    /**
     * getConnectionName returns the database product name of the connection, or "unknown"
     * 
     * @param con
     * @return
     */
    public static String getConnectionName(Connection con) {

        // Any failure, including a null connection, gives "unknown".
        try {
            DatabaseMetaData md = con.getMetaData();
            return md.getDatabaseProductName();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Fills the engine type, SQL type names, cascade option, savepoint support and pagination
     * limit from the connection or its cached entry, then adjusts the key type for relative,
     * sequential and other files; invoke returns true only when a sequential table cannot be made
     * on this engine.
     */
    private class DetermineDBNameAndSettings {
        private String func = ".DetermineDBNameAndSettings(): ";
        private String dbmsName;
        public DetermineDBNameAndSettings(){}

        public boolean invoke() {
            func = String.format(".%s.invoke(): ", "DetermineDBNameAndSettings");
            // Get the actual database engine name from its connection information.
            // This is necessary to determine the correct SQL syntax and database capabilities to use.

            // Try to use cached metadata first to avoid repeated DatabaseMetaData calls
            VDBMetadataCache.ConnectionMetadata cachedMetadata = VDBMetadataCache.getConnectionMetadata(conn);
            
            // On a cache hit only the reads of the engine name, versions and savepoint support
            // below are skipped, so the index and blob type names are still recomputed from the
            // engine name and this dataset's first key.
            if (cachedMetadata != null) {
                // Use cached metadata
                dbmsName = cachedMetadata.databaseProductName;
                dbmsMajorVersion = cachedMetadata.databaseMajorVersion;
                driverMajorVersion = cachedMetadata.driverMajorVersion;
                supportsSavepoints = cachedMetadata.supportsSavepoints;
                supportsReleaseSavepoints = cachedMetadata.supportsReleaseSavepoints;
                dbms = cachedMetadata.dbmsType;
                blobTypeName = cachedMetadata.blobTypeName;
                blobTypeNameMax = cachedMetadata.blobTypeNameMax;
                idxTypeName = cachedMetadata.idxTypeName;
                cascadeOption = cachedMetadata.cascadeOption;
                blobTypeMultiplier = cachedMetadata.blobTypeMultiplier;
                paginationLimit = cachedMetadata.paginationLimit;
                
                if (LogSetup.IS_LOGGING) {
                    LogSetup.LOGGER.fine("Using cached connection metadata for " + dbmsName);
                }
            } else
            // Cache miss - populate cache using DatabaseMetaData
            try {
                DatabaseMetaData md = conn.getMetaData();
                dbmsName = md.getDatabaseProductName();
                dbmsMajorVersion = md.getDatabaseMajorVersion();
                driverMajorVersion = md.getDriverMajorVersion();
                // Release support is taken as equal to savepoint support and lowered below where
                // needed.
                supportsSavepoints = supportsReleaseSavepoints = md.supportsSavepoints();
            } catch (SQLException e) {
                // Generic settings are used when the metadata cannot be read.
                dbmsName = "unknown";
                dbmsMajorVersion = 0;
                supportsSavepoints = false;
            }

            // Release savepoints are not used for Oracle 9 and above
            if (dbmsName.equals("Oracle")
                    && (dbmsMajorVersion >= 9)) {
                supportsReleaseSavepoints = false;
            }

            // Establish defaults, may be overridden by specific DBMS type
            idxTypeName = blobTypeNameMax = blobTypeName = "BLOB";
            // The product name is matched by substring in a fixed order, so the first match wins.
            if (dbmsName.contains("DB2")){
                idxTypeName = blobTypeNameMax = blobTypeName = "varchar(%d) for bit data";
                dbms = DBMS.DB2;
            } else
            if (dbmsName.contains("MySQL")){
                idxTypeName = "varbinary(%d)";
                blobTypeNameMax = blobTypeName = "blob";
                // The record size is doubled for the MySQL data column in createTable.
                blobTypeMultiplier = 2;
                dbms = DBMS.MYSQL;
                // The pagination limit starts at the shared fetch size for these engines;
                // makePreparedStatement may reset it.
                paginationLimit = FETCHSIZE;
            } else
            if (dbmsName.contains("PostgreSQL")){
                idxTypeName = blobTypeNameMax = blobTypeName = "bytea";
                cascadeOption = " cascade";
                dbms = DBMS.POSTGRESQL;
                paginationLimit = FETCHSIZE;
            } else
            if (dbmsName.contains("SQL Server")){
                idxTypeName = blobTypeName = "varbinary(%d)";
                // Records above 8000 bytes use varbinary(max).
                blobTypeMaxSize = 8_000;
                blobTypeNameMax = "varbinary(max)";
                dbms = DBMS.SQLSERVER;
                supportsReleaseSavepoints = false;
                topClause = "top (100) percent";
                paginationLimit = FETCHSIZE;
            } else
            if (dbmsName.contains("Oracle")){
                idxTypeName = "raw(%d)";
                blobTypeNameMax = blobTypeName = "long raw";
                dbms = DBMS.ORACLE;
            } else
            if (dbmsName.contains("H2")){
                idxTypeName = "raw(%d)";
                blobTypeNameMax = blobTypeName = "blob";
                dbms = DBMS.H2;
            } else
            if (dbmsName.contains("Derby")){
                idxTypeName = "varchar(%d)";
                blobTypeNameMax = blobTypeName = "blob";
                dbms = DBMS.DERBY;
            } else
            if (dbmsName.contains("Splice")){
                idxTypeName = "varchar(%d)";
                blobTypeNameMax = blobTypeName = "blob";
                dbms = DBMS.SPLICE;
            } else
            if (dbmsName.contains("Hive")){
                idxTypeName = "varchar(%d)";
                idxTypeName = blobTypeNameMax = blobTypeName = "varchar(%d)";
                notNullPrimaryKeyOption = "";
                dbms = DBMS.HIVE;
            } else {
                dbms = DBMS.UNKNOWN;
                // For unknown SQL DBMS engines, utilize JDBC call to find the appropriate SQL types to use.
                try {
                    // The last matching type reported wins; a VARBINARY name gets a "(%d)" size
                    // slot, e.g. "varbinary()" becomes "varbinary(%d)".
                    ResultSet types = conn.getMetaData().getTypeInfo();
                    while (types.next()) {
                        int data_type = types.getShort("DATA_TYPE");
                        if (data_type == Types.BLOB) {
                            idxTypeName = blobTypeNameMax = blobTypeName = types.getString("TYPE_NAME");
                        } else if (data_type == Types.LONGVARBINARY) {
                            idxTypeName = blobTypeNameMax = blobTypeName = types.getString("TYPE_NAME");
                        } else if (data_type == Types.VARBINARY) {
                            blobTypeName = blobTypeNameMax = types.getString("TYPE_NAME");
                            if (blobTypeName.contains("()")) {
                                idxTypeName = blobTypeNameMax = blobTypeName = blobTypeName.replace("()", "(%d)");
                            } else {
                                idxTypeName = blobTypeNameMax = blobTypeName = blobTypeNameMax + "(%d)";
                            }
                        } else if (data_type == Types.BINARY) {
                            blobTypeName = blobTypeNameMax = types.getString("TYPE_NAME");
                        }
                    }
                    if (!conn.getAutoCommit())
                        conn.commit();
                    types.close();
                } catch (SQLException e) {
                    String why = e.getMessage();
                    if (LogSetup.IS_LOGGING) {
                        LogSetup.LOGGER.finer(PGM + func + "SQLException=" + why);
                    } else if (LOGVDB) {
                        System.out.println(PGM + func + "SQLException=" + why);
                    }
                }
            }

            // Relative record datasets use an integer index; sequence generated datasets use an identity
            // or serial index column. Datasets keyed by "idx..." keep the index type chosen above, all
            // others use "blob" for both the index and the data.
            if (numberOfKeys > 0 && keyNameArray[0].equals("rel")) {
                // Relative files key on an integer.
                idxTypeName = "integer";
            } else
            if (numberOfKeys > 0 && keyNameArray[0].equals("seq")) {
                // Sequential files need an identity or serial column as key, chosen per engine.
                if (dbmsName.contains("DB2")){
                    idxTypeName = "integer generated always as identity";
                    blobTypeName = "varchar(%d) for bit data";
                } else
                if (dbmsName.contains("MySQL")){
                    idxTypeName = "serial";
                    blobTypeName = "blob";
                } else
                if (dbmsName.contains("PostgreSQL")){
                    idxTypeName = "serial";
                    blobTypeName = "bytea";
                } else
                if (dbmsName.contains("SQL Server")){
                    idxTypeName = "int identity(1,1)";
                    blobTypeName = "varbinary(%d)";
                    blobTypeMaxSize = 8_000;
                    blobTypeNameMax = "varbinary(max)";
                } else
                if (dbmsName.contains("Oracle") && (dbmsMajorVersion >= 12)) {
                    idxTypeName = "number generated always as identity";
                    blobTypeName = "blob";
                } else {
                    // Report a filesystem style IO error and a warning, and log the failure.
                    idxTypeName = "get_a_database_that_supports_identity_columns";
                    // Engines without a known identity type get status 35 and the open fails.
                    if (dbmsName.contains("Oracle")) {
                        setIOStatus(-35);
                        warning("open", "cannot create LINEAR (ESDS) table in this DB version");
                        readState = READSTATE.ERROR;
                        LogAndThrowException(PGM + func + ": Cannot create LINEAR (entry sequenced record dataset) tables for this database '" + dbmsName +
                                    "', requires Oracle 12C or higher for 'identity' columns.", false);
                    } else {
                        setIOStatus(-35);
                        warning("open", "cannot create LINEAR (ESDS) table in this DB version");
                        readState = READSTATE.ERROR;
                        LogAndThrowException(PGM + func + ": Cannot create LINEAR (entry sequenced record dataset) tables for this database '" + dbmsName +
                                "', unknown 'serial' or 'identity' column type.", false);
                    }
                    return true;
                }
            } else
            if (numberOfKeys > 0 && keyNameArray[0].startsWith("idx")) {
                // idxTypeName not altered
            } else {
                // Keys other than rel, seq or idx names use blob for both key and data.
                idxTypeName = "blob";
                blobTypeName = "blob";
            }
            
            // Store metadata in cache for future use
            VDBMetadataCache.ConnectionMetadata metadata = new VDBMetadataCache.ConnectionMetadata(
                dbmsName, dbmsMajorVersion, driverMajorVersion,
                supportsSavepoints, supportsReleaseSavepoints,
                dbms, blobTypeName, blobTypeNameMax, idxTypeName,
                cascadeOption, blobTypeMultiplier, paginationLimit
            );
            // Stored per connection so that later opens skip the metadata reads.
            VDBMetadataCache.putConnectionMetadata(conn, metadata);
            
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.fine("Cached connection metadata for " + dbmsName);
            }
            
            return false;
        }
    }

    /**
     * Prints the candidate table names for sample file names: {DB,SCHEM,TBL} gives
     * DB_SCHEM_TBL,DB.SCHEM.TBL; {HCI00,TBL,DAT} gives HCI00_TBL_DAT,HCI00_TBL; {A,B,C,D,E} gives
     * A_B_C_D_E; {DAT} gives DAT.
     */
    public static void main(String[] args) {
        System.out.println("VDB unit test");
        VDB vdb = new VDB();
        String[] components = {"DB", "SCHEM", "TBL"};
        vdb.constructPossibleTableNames(components);
        System.out.print("constructTableNames={");
        boolean comma = false;
        for (String aStr : vdb.candidateSqlTableNames) {
            if (comma) {
                System.out.print(",");
            }
            System.out.print(aStr);
            comma = true;
        }
        System.out.println("}");
        components = new String[] {"DB", "SCHEM", "TBL", "DAT"};
        vdb.constructPossibleTableNames(components);
        System.out.print("constructTableNames={");
        comma = false;
        for (String aStr : vdb.candidateSqlTableNames) {
            if (comma) {
                System.out.print(",");
            }
            System.out.print(aStr);
            comma = true;
        }
        System.out.println("}");
        components = new String[] {"HCI00", "TBL", "DAT"};
        vdb.constructPossibleTableNames(components);
        System.out.print("constructTableNames={");
        comma = false;
        for (String aStr : vdb.candidateSqlTableNames) {
            if (comma) {
                System.out.print(",");
            }
            System.out.print(aStr);
            comma = true;
        }
        System.out.println("}");
        components = new String[] {"A", "B", "C", "D", "E"};
        vdb.constructPossibleTableNames(components);
        System.out.print("constructTableNames={");
        comma = false;
        for (String aStr : vdb.candidateSqlTableNames) {
            if (comma) {
                System.out.print(",");
            }
            System.out.print(aStr);
            comma = true;
        }
        System.out.println("}");
        components = new String[] {"ONETBLNAME"};
        vdb.constructPossibleTableNames(components);
        System.out.print("constructTableNames={");
        comma = false;
        for (String aStr : vdb.candidateSqlTableNames) {
            if (comma) {
                System.out.print(",");
            }
            System.out.print(aStr);
            comma = true;
        }
        System.out.println("}");
        components = new String[] {"DAT"};
        vdb.constructPossibleTableNames(components);
        System.out.print("constructTableNames={");
        comma = false;
        for (String aStr : vdb.candidateSqlTableNames) {
            if (comma) {
                System.out.print(",");
            }
            System.out.print(aStr);
            comma = true;
        }
        System.out.println("}");
    }

    /**
     * Key bound by the next browse of a SEQUENTIAL file.
     */
    public void setESDSKey(int _esdsKey) {
        this.esdsKey = _esdsKey;
    }

    public static boolean isEXTENDEDSSA() {
        return EXTENDEDSSA;
    }

    public static void setEXTENDEDSSA(boolean eXTENDEDSSA) {
        EXTENDEDSSA = eXTENDEDSSA;
    }

    // Reads "enable.cursor.<table name>" from deploy.properties on the classpath; false when absent.
    private boolean enableThisCursor() {
        // Reads deploy.properties from the classpath on every call; true only when
        // "enable.cursor.<table>" is "true", with the table name exactly as resolved.
        boolean enable = false;
        try (InputStream input = VDB.class.getClassLoader().getResourceAsStream("deploy.properties")) {
            Properties prop = new Properties();

            if (input == null) {
                System.err.println("Unable to find deploy.properties on classpath");
            }
            else {
                //load a properties file
                prop.load(input);
                enable = Boolean.valueOf(prop.getProperty("enable.cursor." + sqlTableName));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return enable;
    }
}
