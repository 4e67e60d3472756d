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

/*
  The VDB class is a COBOL file (SELECT / FD) whose records are kept in a table of a relational database.
 */


 public class VDB {
	 
	public static  String   PGM         = "VDB" ;
    
    /* 
     * static variables
     */
    private static SqlConnections GlobalSqlConnections = null;
    private static final int READ_MODE_UPDATE = 4;
    /**
     * A value of -1 means no ESDS key position is set.
     */
    int esdsKey = -1;

    /**
     * Both codes are SQLSTATE values of class 23, integrity constraint violation. 23505 is the
     * standard unique-violation code.
     */
    private final String DB2_DUP_ERROR = "23505"; // SQLSTATE codes for supported RDBMSs.
    
    private final String MYSQL_DUP_ERROR = "23000";

    private static boolean THROWEXCEPTIONS      = true ;
    
    private final String defaultEbcdicEncoding = "Cp277";

    private HashMap<String, PreparedStatement> keyToPreparedStatementMap       = new HashMap<String, PreparedStatement>(); // A map used to cache PreparedStatements

    private static int         BUFFSIZE         = -1;
    private static final int        DEFAULT_FETCHSIZE    = 1000;               // default number of rows to fetch
    private static       int        FETCHSIZE            = -1;                 // global number of rows to fetch
    private               int        FetchSize            = -1;                 // number of rows to fetch
    private               int        BuffSize             = -1;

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
    private Shared       shared                    = new Shared()  ; // sharing count of the connection; a shared connection is not closed
    private StatementRegistry statementRegistry ;
    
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
     * Fresh objects have room for at most 256 keys, and numberOfKeys must stay within that.
     */
    public String[]     keyNameArray        = new String[256]       ;           // names of the keys, primary key first
    
    public Variable[]   keyArray            = new Variable[256]     ;           // key variables, primary key first
    private byte[][]    keyBuffers          = new byte[256][]       ;           // buffers for the key values
    public boolean[]    isKeyDuplicates     = new boolean[256]      ;           // WITH DUPLICATES flags of the keys
    
    private String      lastSqlStatement    = null;
    private int         batchInsertedRows;
    private PreparedStatement batchPreparedStmt = null;
    private PreparedStatement rewritePreparedStmt  = null;
    private PreparedStatement deletePreparedStmt  = null;

    public static boolean LOGVDB                = false                 ;
    
    private static boolean EXTENDEDSSA          = false                 ;
    
    private static boolean DISABLE_SQLCURSORS   = false                 ;

    private static int BATCH_UPDATE_THRESHOLD   = 0 ;
    public  boolean resultSetInvalidated = false;

    private String   compactCompositeKeyName     = ""                    ;
    
    /**
     * Group 1 is the digits after the last underscore at the end of the name, because ".*" is
     * greedy. For example, "A_B_30" gives "30", and "KEY_X" does not match.
     */
    private static final Pattern IDXCOL_LENGTH_PATTERN = Pattern.compile("^.*_([0-9]+)$"); // String column length pattern

    private static Class<?>  dfsrrc00Class         = null;
    private static Method    dfsrrc00GetInstanceMapMethod = null; 

    private HashMap<String,Object> imsObjTbl     = null; // local IMS object table
    
    public boolean execCICSReadUpdate = false;

    private ResultSet resultSet = null;
    private PreparedStatement browseStmt = null;
    private byte[] lastRowKeyBytes = null;
    private byte[] endPageKeyBytes = null;
    private Integer endPageInt     = null;
    private byte[] endPagePrimaryKeyBytes = null;
    private byte[] prevKeyBytes = null;
    private boolean isUsingAlternateKey = false;
    private int direction = 0;
    private String paginationOperator = null;
    private byte[] record0 = null;
    private byte[] record1 = null;
    private byte[] record2 = null;
    
    private Object primeKey1 = null;
    private Object primeKey2 = null;
    private Object originalKey = null;
    private byte[] originalKeyEbcidic = null;
    private byte[] primeKeyEbcdic = null;

    private Object altKey1 = null;
    private Object altKey2 = null;
    
    public int idxFormat = 3  ;
    public String filteredFilename;
    public String primaryKeyColumn = null;
    public String aixOrPathName = null;
    private int   keyCompression  = 0            ;
    private int   dataCompression = 0            ;
    private boolean dataEncryption = false       ;      // no encryption
    private String  comparator     = null        ;
    private String  operator       = null        ;
    private long    buffering      = 1L          ;
    private int     rewriteBuffer  = 0           ;
    private int     deleteBuffer   = 0           ;
    private boolean generic        = false       ;
    private String  blobTypeName    = "BLOB"     ;
    private String  blobTypeNameMax = "BLOB"     ;
    private String  idxTypeName     = "BLOB"     ;
    private String  topClause       = ""         ;
    private String  cascadeOption   = ""         ;
    private String  notNullPrimaryKeyOption = " not null primary key";
    private int     blobTypeMaxSize    = Integer.MAX_VALUE;
    private int     blobTypeMultiplier = 1;
    public  boolean browsing       = false       ;
    public  DBMS    dbms           = DBMS.UNKNOWN;
    public int driverMajorVersion;
    public int dbmsMajorVersion;
    private String dbmsName = "";
    public int   paginationOffset = 0 ;                     // number of rows to skip over
    public int   paginationLimit  = 0 ;                     // number of rows to return limit
    public int  readMode = 0;
    public boolean isReadRandom = false ;
    String conditionForCount = "";
    public READSTATE readState = READSTATE.CLOSED ;
    
    public  OPENMODE openMode  = OPENMODE.CLOSED           ;           
    public  FILETYPE fileType  = FILETYPE.UNKNOWN          ;           
    private boolean isDisableCursorCompatible;
    private Boolean ALLOW_CURSOR_OVERRIDE;


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // A connection owned by an ETP, or one that is already closed, is never closed here. The
        // share count is also left untouched in that case.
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
            // Every constructor calls share() on its Shared object, and the copy constructor
            // shares the prototype's object. Each finalize therefore calls unShare() first, and
            // the connection is closed only by the object that then finds isShared() false.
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
    public VDB() {
        // PGM is static, so every construction replaces the program name seen by all VDB objects.
        PGM = "unknown";
        shared.share();
        statementRegistry = new StatementRegistry("VDB-"+ PGM);
        // The static flags are re-read from system properties on every construction. LOGVDB is
        // only ever switched on here, never back off.
        if (System.getProperty("logvdb") != null) LOGVDB = true;
        EXTENDEDSSA        = Boolean.valueOf(System.getProperty("ims.extendedssa")); 
        DISABLE_SQLCURSORS = Boolean.valueOf(System.getProperty("disable_sqlcursors"));
        String t = System.getProperty("batchUpdateThreshold","0");
        // If batchUpdateThreshold is not numeric, Integer.valueOf throws NumberFormatException and
        // the constructor fails.
        BATCH_UPDATE_THRESHOLD  = Integer.valueOf(t);   
        ALLOW_CURSOR_OVERRIDE = Boolean.valueOf(System.getProperty("allow_cursor_override"));
    }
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
    	this.assignTo     = cpy.assignTo;
        this.columns      = cpy.columns;
        this.sqlTableName = cpy.sqlTableName;
        this.openMode     = cpy.openMode;
        this.readState    = cpy.readState;
        this.fileType     = cpy.fileType;
        this.readable     = cpy.readable;
        this.writeable    = cpy.writeable;
        this.conn         = cpy.conn;
        // The copy uses the same Shared object and Connection as the prototype. share() raises the
        // common count so that finalizing either object does not close the connection under the
        // other.
        this.shared       = cpy.shared;
        this.shared.share();
        // The copy gets its own registry, so statements prepared by the prototype are not reused
        // through it.
        this.statementRegistry = new StatementRegistry("VDB-copy-" + System.identityHashCode(this));
        this.priorErrorCode      = cpy.priorErrorCode ;           // JDBC Errorcode saved
        // The copy starts with no open cursor, whatever the prototype was reading.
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
        // The key arrays of a copy are sized to numberOfKeys, not 256. A copy therefore has no
        // room for more keys than the prototype had.
        this.keyNameArray     = new String[numberOfKeys]                    ;
        this.keyArray         = new Variable[numberOfKeys]                  ;
        this.keyBuffers       = new byte[numberOfKeys][];
        for (int i = 0; i < numberOfKeys; i++ ) {
            this.keyNameArray[i] = cpy.keyNameArray[i];
            this.keyArray[i]     = cpy.keyArray[i];            
            // Only the buffer length is carried over. The new buffer starts zero-filled and does
            // not hold the prototype's key bytes.
            if (cpy.keyBuffers[i] != null) this.keyBuffers[i] = new byte[cpy.keyBuffers[i].length];           
            
        }     
        // This array is shared by reference, so changing a duplicates flag on either object
        // changes it on both.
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
    // Variables are matched by identity, and only the first match is rebound. The file name,
    // DEPENDING ON and file status are checked before the keys, so a variable used in two roles is
    // rebound only in the first of them.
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
            // Only the first key slot that holds this variable is replaced.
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
        // Equal bounds, including the default 0 and 0, are reported as fixed length.
        if (recordFrom == recordTo) {
            result.append("RECORDING MODE IS FIXED").append(linesep);
        } else {
            result.append("RECORDING MODE IS VARIABLE").append(linesep);
        }
        if (recordFrom != -1 || recordTo != -1) {
            // A lower bound not below the upper bound is printed as a single size.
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
            // This assumes every slot below numberOfKeys holds a key variable. A null slot throws
            // NullPointerException here.
            result.append("    " + keyArray[i].toText() + (i == 0 ? ". PRIMARY KEY": ". ALTERNATE KEY")).append(linesep);
        }
        result.append("Currently" + (browsing ? " " :  " Not ") + "Browsing").append(linesep);

        return result.toString();
        
    }
    
    /**
     * This check has a side effect. A null or closed connection, or an SQLException from
     * isClosed(), sets openMode to CLOSED before the comparison.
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
    public static String toString(Connection aConn) {
        // Any SQLException while reading the metadata returns a fixed placeholder instead of
        // propagating.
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
		// Slot 0 holds the primary key and never moves. For example, with numberOfKeys 3 only
		// slots 1 and 2 are compared.
		if (numberOfKeys < 3) return; // nothing to sort with fewer than two alternate keys
		for (int A = 1; A < numberOfKeys-1; A++) {
			for (int B = A+1  ; B < numberOfKeys  ; B++) {
				boolean AisVL = keyArray[A] instanceof VariableList;
				boolean BisVL = keyArray[B] instanceof VariableList;
				if ((AisVL && !BisVL)  ||
					keyArray[B].getAddress() < keyArray[A].getAddress()) {
					// The four key arrays are parallel and must be swapped together. Otherwise a
					// key's name, duplicates flag and buffer would no longer match its variable.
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
        // READ_MODE_UPDATE (4) serves here as the extend bit. For example, mode 6 is write-only
        // with extend, so isExtend is true and findTable gets false as its first argument.
        boolean isExtend = (mode & VDB.READ_MODE_UPDATE) == VDB.READ_MODE_UPDATE;
        readable        = (mode & 1) == 1;
        writeable       = (mode & 2) == 2  ;
        forRemoval      = (mode & 0x80) == 128     ;
        boolean optional = (mode & 8) == 8    ;
        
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
            // No read or write bit, such as mode 0 or 0x80 alone, leaves the file CLOSED. The
            // table is still looked up.
            openMode = OPENMODE.CLOSED;
            readState = READSTATE.CLOSED ;
        }
        
        // The current key is cleared before the table lookup, so even a failed open leaves no
        // current key.
        currentKeyNumber = -1 ; // no current key
        
        // The first argument is true only for a write-only open without the extend bit (mode 2,
        // not 3 or 6). The other two arguments pass the write and for-removal bits through
        // unchanged.
        if (!findTable(writeable && !readable &&!isExtend, writeable,  forRemoval)) {
            warning("open", "file missing and non optional open");
            // A missing table always yields status -35 and READSTATE.ERROR and returns false, even
            // for an optional open. Only a non-optional open also closes the result set and logs
            // the error.
            setIOStatus(-35);
            readState = READSTATE.ERROR;
       if (! optional)  {
                closeResultSet();
                Logit(PGM +   ".open(): :file status=" + (fileStatus == null ? "NOT FOUND" : fileStatus.toText()) + ". ERROR! SQL table not found corresponding to file '" + getFilename() + "'", func);
       }
            return false;
        }
        if (sqlTableName == null) {
        // A successful lookup that leaves no table name is reported with status -90.
        setIOStatus(-90);
            Logit("file status=" + (fileStatus == null ? "ERROR_OTHER" : fileStatus.toText()) + ". ERROR! ASSIGN TO filename must correspond to a SQL table (e.g., file 'SYS1.MYUSER.CUSTOMERS.DAT' would have a CUSTOMERS table)   ASSIGN TO filename is '" + getFilename()+"'", func);
            return false;
        }      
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
                if(!isAllNulls(keyArray))
                    System.out.println("keyArray[" + i + "]: name=" + keyArray[i].getName() + ". recordPosition=" + keyArray[i].getRecordPosition() + ". length=" + keyArray[i].length());
            }
            System.out.println(" To display sql column info: ");

            for (int i = 0; i< columns.size(); i++) {
                System.out.println("SqlColumn " + i + " " + columns.get(i).toString() );                
            }
            
        }
        
        // A successful open always ends with browsing off, status 0 and the batch insert count
        // reset to zero.
        browsing = false ;
        setIOStatus(0);
        batchInsertedRows = 0; // reset
        return true;
        
    }

    public static boolean isAllNulls(Variable[] array) {
        // This returns true for a zero-length array as well as an all-null one.
        return Arrays.asList(array).stream().allMatch(o -> o == null);
    }

    private void setupDefaultAndGlobalFetchSize() {
        // A FETCHSIZE of -1 means the global parameter has not been read yet. After the first
        // read, every instance takes the cached value without reading it again.
        if (FETCHSIZE == -1) {
        	try {
        		String str = RuntimeEnvironment.getGlobalParameter("DB-ROWS-TO-FETCH");
                if (str != null){
                    // For example, a DB-ROWS-TO-FETCH of "500" sets both sizes to 500. A missing
                    // or non-numeric value gives 1000 instead.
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

    public void resetDefaultAndGlobalFetchSize(int fetchSize) {
        // This sets the static value for all instances as well as this one. Passing -1 makes the
        // next setup call read the global parameter again.
        FETCHSIZE = FetchSize = fetchSize;
    }

	

}
