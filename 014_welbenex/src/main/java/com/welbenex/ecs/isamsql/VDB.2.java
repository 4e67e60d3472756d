package com.welbenex.ecs.isamsql;
import com.welbenex.ecs.exec.LockFile;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Variable;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * File-access layer over SQL tables.
 */
public class VDB {
	public static String PGM = "VDB";

	private HashMap<String, PreparedStatement> keyToPreparedStatementMap = new HashMap<>();

	//Need to initialize only once
	private static int BUFFSIZE = -1;
	private static int FETCHSIZE = -1;
	//First value of the two FetchSizes should come from globals
	private int FetchSize = -1;
	//Second value of the two BuffSizes should determine behavior during a long transaction, i.e. really serves as a flag
	private int BuffSize = -1;

	//Filename
	public String assignTo = null;
	//SQL TableName based on the filename but without the .idx/.dat
	private String sqlTableName = null;
	//Possible name for the table in the database. If first one fails, we try others subsequently
	private String[] candidateSqlTableNames = null;
	//DB connection used when file is open
	public Connection conn = null;
	//If connection provided by ETP
	public boolean ETPcontrolledConnection = false;
		
	//Stores whether connection is shared across multiple VDBs.
	private Shared shared = new Shared();
	//Tracks statements so that close can clean up orphaned ones
	private StatementRegistry statementRegistry = null;
	//Target Variable - Used with a record definitions
	public Variable filenameVariable = null;
	//Additional information
	public int numberOfKeys = 0;
	public String[] keyNameArray = new String[256];
	//Used for batch updates
	private PreparedStatement batchPreparedStmt = null;
	private PreparedStatement rewritePreparedStmt = null;
	private PreparedStatement deletePreparedStmt = null;
	public static boolean LOGVDB;
	//Batch rewrites and deletes instead of using SQL cursors
	private static boolean DISABLE_SQLCURSORS;
	//Number of records to be updated after which batch should be executed
	private static int BATCH_UPDATE_THRESHOLD;
	public int idxFormat = 3;
	//Compression parameters
	private int keyCompression = 0;
	private int dataCompression = 0;
	//Encryption flag
	private boolean dataEncryption = false;
	//Number of rows pending in the rewrite and delete batches
	private int rewriteBuffer = 0;
	private int deleteBuffer = 0;
	
	//Appended to the drop table statement in deleteFile
	private String cascadeOption = "";
	//Identify DBMS from DB connection metadata
	public DBMS dbms = DBMS.UNKNOWN;
	
	public boolean browsing = false;
	public READSTATE readState = READSTATE.CLOSED;
	
	//Whether this file may batch rewrites and deletes instead of using cursors
	private boolean isDisableCursorCompatible;
    
	/**
	 * A table-specific global also overwrites the static FETCHSIZE, so later tables without their
	 * own setting inherit this value. A non-numeric value resets both to 1000. sqlTableName must
	 * be set before this is called.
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
			FETCHSIZE = 1000;
			FetchSize = 1000;
		}
	}
	
	/**
	 * Retries open() every half second until it succeeds or the deadline passes. The do-while
	 * makes at least one attempt even for a zero or negative timeout. Fractional seconds are
	 * honoured: 1.5 gives a deadline 1500 ms from now. The IO status is reset before each attempt,
	 * so it reflects only the last one.
	 */
	public synchronized boolean openTimeoutSeconds(int mode, Numeric timeout) throws RuntimeException {
		mode = LockFile.transformOpenMode(mode);

		int timeout_mask = 34603008; // normalize prohibited vdb.open() modes
    	mode &= ~timeout_mask;

		double seconds = timeout.toDouble();
		boolean success = false;
		long currentTime = System.currentTimeMillis();
		long finalTime = currentTime + (long) (seconds * 1000);
		do {
    		setIOStatus(0);
    		success = open(mode);
    		// Sleep only when another attempt will follow.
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
		mode = LockFile.transformOpenMode(mode);

		int timeout_mask = 34603008; // normalize prohibited vdb.open() modes
    	mode &= ~timeout_mask;

    	// A negative count is treated as 0, and one is added for the first try. A timeout of 2
    	// gives three open() calls and at most two sleeps.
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
		mode = LockFile.transformOpenMode(mode);
		mode &= 0xfdefffff;
		boolean success = false;
		// Loops until open() succeeds with no upper bound, holding this object's lock the whole
		// time.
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
		String func = ".close(): ";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.fine("In close(int). ");
		} else if (LOGVDB) {
			System.out.println("In close(int). ");
		}
		
		// Closing an already closed file sets status -42 and leaves the connection untouched.
		if (isOpen(OPENMODE.CLOSED)) {
			setIOStatus(-42);
			readState=READSTATE.ERROR;
			Logit(PGM+".close(): ","Cannot close file '" + getFilteredFilename() + "' because it is already closed");
			return false;
		}
        
        try {
        	// Pending batch inserts are flushed before the commit below, so they are part of it.
        	// Each insert must report exactly one row.
        	closeResultSet();
			if(isBatchInsertMode() && batchPreparedStmt != null) {
				int[] executeBatchResult = batchPreparedStmt.executeBatch();
				for(int res : executeBatchResult) {
					if(res != 1) {
						throw new SQLException("At least one of the inserts in the batch updated more than 1 record, " +
								"which is not expected");
					}
				}
			}

			// Deletes and rewrites are batched only when this file is compatible, the global flag
			// is on and the threshold is positive. The summed row counts must equal the pending
			// count, so three pending deletes must report 3.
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

            for(Map.Entry<String, PreparedStatement> stmt : keyToPreparedStatementMap.entrySet()) {
            	stmt.getValue().close();
            }
            
            keyToPreparedStatementMap.clear();

            if (statementRegistry != null) {
            	int orphanedCount = statementRegistry.closeAllStatements();
            	if (orphanedCount > 0 && LogSetup.IS_LOGGING) {
            		LogSetup.LOGGER.warning("VDB close cleaned up " + orphanedCount + " orphaned statements");
            	}
            }
            
            //Only close the connection when ETP does not control it and it is no longer shared
            if (!ETPcontrolledConnection){            	
                // Unshare first, so the connection is closed only when no other VDB still holds
                // it.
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
            warning("close", "file missing and non optional open");
            closeResultSet();
            setIOStatus(-35);
			readState=READSTATE.ERROR;
            LogAndThrowException(PGM+".close(): : Cannot close table for '" + getFilteredFilename() + "' (table name " + sqlTableName 
							 + ") because " + e.getMessage(), false);
            return false;
        }  finally {
            conn = null;
            sqlTableName = null;
        }
        readState=READSTATE.CLOSED;
        browsing = false;

        //If succeeds, set status to 0
        setIOStatus(0);
        return true;
    }
    
	// Delete the file's alternate key indexes and its table (or view)
    public boolean deleteFile()   {
        
    	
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
				String dropIndexStmt = "drop index " + sqlTableName + "_aix_" + keyNameArray[i];
				
				//For MySQL and SQL Server the drop index statement needs the table name as well.
				if((dbms == DBMS.MYSQL) || (dbms == DBMS.SQLSERVER)) {
					dropIndexStmt += (" on " + sqlTableName);
				}
				
				stmt.execute(dropIndexStmt);

				// A failed commit is only logged, and the drop still counts as successful.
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
				rc = rc & true;
			} catch (SQLException f) {
				warning("deleteFile", "file missing and non optional open");
				closeResultSet();
				setIOStatus(-35);
				readState=READSTATE.ERROR;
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
			// The drop may fail because the name is a view, so the catch below retries with drop
			// view.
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
			// Closes whichever statement was created last, and errors from that close are ignored.
			try {
				if (stmt != null) stmt.close();
			} catch (SQLException g) {
				//no close exception
			}
		}
		return rc;
    }

	/**
	 * The filename variable takes precedence over assignTo. The result is trimmed, and null is
	 * returned only when there is no variable and assignTo is null.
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
	 * Lowercases the name, then keeps the text after the last colon and after the last path
	 * separator. On Windows "C:\Data\Cust.DAT" gives "cust.dat". The backslash is escaped because
	 * split takes a regular expression.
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
			ret = path[(path.length-1)].split("\\\\");	
		} else {
			ret = path[(path.length-1)].split(File.separator);	
		}
		
		String partial = ret[(ret.length-1)];		
		return partial;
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
	 * Turns on both data and key compression with factor 1.
	 */
	public void setDataCompression() {
		this.setDataCompression(1);
	}
    
    /**
     * Sets both the data and the key factor. getDataCompression reports only the data factor.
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
     * BUFFSIZE is static and read only while it is not positive. A configured value of 0 or less
     * becomes 1 so it is not read again. A missing or non-numeric value gives 1000.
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
    	// DB-EXCEPTIONS is read once per JVM. Unset, YES, TRUE, 1 or ON enables exceptions, and
    	// any other value disables them.
    	if(!TECHECKED){
    		String str = RuntimeEnvironment.getGlobalParameter("DB-EXCEPTIONS");
    		boolean value;
    		if(str == null || 
				"YES".equalsIgnoreCase(str) || 
				"TRUE".equalsIgnoreCase(str) || 
				"1".equals(str) || 
				"ON".equalsIgnoreCase(str))
    			value = true; // "YES", "TRUE", or not specified;
    		else
    			value = false;	// anything else
    		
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
            cnt++;
        }

        // 2. all components joined
        cnt++;

        // 3. all components without the IDX/DAT suffix
        if (components.length > 2 && eliminateSuffix) {
            cnt++;
        }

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
			if(forThisConn.getAutoCommit()) {
				BuffSize = 0;
			} else {
				BuffSize = BUFFSIZE;
			}

		} catch (SQLException e) {
			BuffSize = 0;
		}
	}
	
}
