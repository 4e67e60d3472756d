package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Variable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

public class VDB  {

	public static String PGM = "VDB";

	private String sqlTableName = null;

	public Connection conn = null;

	private com.welbenex.ecs.isamsql.StatementRegistry statementRegistry = null;

	/* I/O access mode */
	public ACCESSMODE accessMode = ACCESSMODE.UNKNOWN;
    
    /* Current key number and the names and variables of the keys */
    private int currentKeyNumber = -1;
    /**
     * Slot 0 holds the primary key, whose column name is also read as keyNameArray[0] when paging
     * by an alternate key. Alternate keys follow, up to 256 slots in all.
     */
    public String[] keyNameArray = new String[256];
    public Variable[] keyArray = new Variable[256];
    
    /* DBMS */
    public DBMS dbms = DBMS.UNKNOWN;
	
    /* Trace option */
	public static boolean LOGVDB = false;
	
	/*
	 * Disable SQL scrollable cursors for "readPrevious" and "readNext" pagination.
	 * Only used for MS SQLSERVER, ignored otherwise.
	 */
	private static boolean DISABLE_SQLCURSORS = false;
	
	private ResultSet resultSet = null; 

	/* Prepared browse statement, re-run to fetch each page */
	private PreparedStatement browseStmt = null; 

	/* Key of the last row read, used to re-position the browse for the next page */
	private byte[] lastRowKeyBytes = null;
	
	/* Key of the row that ends the current page */
	private byte[] endPageKeyBytes = null;
	private Integer endPageInt = null; // ending page relative key
	private byte[] endPagePrimaryKeyBytes = null;
	private byte[] prevKeyBytes = null;
	
	/* Is the current scroll caused by an alternate key */
	private boolean isUsingAlternateKey = false;
	
	/* Last fetch direction: 1 forwards, -1 backwards */
	private int direction = 0;
	
	private String paginationOperator = null;
	
	/* Previous, current and next records with their primary and alternate keys */
	private byte[] record0 = null;
	private byte[] record1 = null;
	private byte[] record2 = null;
	private Object primeKey1 = null;
	private Object primeKey2 = null;
	private Object originalKey = null;
	private byte[] originalKeyEbcidic = null;
	private Object altKey1 = null;
	private Object altKey2 = null;
	public String primaryKeyColumn = null;
	private String operator = null;

	/* Generic (partial) key read flag */
	private boolean generic = false;
	
	/* Cascade option appended to "drop table" */
	private String cascadeOption = "";
	
	/* Pagination offset */
	public int paginationOffset = 0;
	
	/* Pagination limit */
	public int paginationLimit = 0;
	
	/* Random read flag, used with dynamic access mode */
	public boolean isReadRandom = false;
	
	/* Read state of open files */
	public READSTATE readState = READSTATE.CLOSED;
	
	/* File type */
	public FILETYPE fileType = FILETYPE.UNKNOWN;
	
	/*
	 * Disable SQL cursors compatibility case. Currently only used (only applies to) MSSQLSERVER
	 */
	private boolean isDisableCursorCompatible;
	
	/* Check if the table exists in this db */
	   private boolean doesTableExist(final Connection connection, final String actualTableName) throws SQLException {
	        // The table name is passed as a JDBC name pattern. Any matching table counts as
	        // existing.
	        try (ResultSet tables = connection.getMetaData().getTables(null, null, actualTableName, null)) {
	            return tables.next();
	        }
	    }
	
	/*
	 * Empty or drop the table when requested
	 */
	private void emptyOrRemoveTableIfRequired(boolean emptyIt,boolean removeIt, boolean isEbcdicBinaryColumnFlagOn)  {
		
		String func = ".emptyOrRemoveTableIfRequired(): ";

		// Nothing is done unless at least one of emptyIt and removeIt is set.
		if (conn != null && sqlTableName != null && ((removeIt) | (emptyIt))) {
			try {
				try ( Statement drop = createTrackedStatement()) {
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
    	// The driver property is checked for a lowercase "db2" only.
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
			// The field is cleared even if close failed, so the next pagination call re-fetches
			// rather than reading a stale set.
			resultSet = null;
		}
	}
	
	/*
	 * Move to the next or previous row, fetching a new page when needed
	 */
	private boolean paginationNextPrev(boolean doNext) throws SQLException {
		String func = ".paginationNextPrev(): ";

		// No open result set means nothing can be advanced, so control goes straight to the page
		// re-fetch below.
		boolean moreData = (resultSet != null);

		// Both the per-instance compatibility flag and the static switch must be set. Either one
		// alone leaves the scrollable-cursor path in use.
		boolean isDisableCursorsLocal = isDisableCursorCompatible && DISABLE_SQLCURSORS;
		/* Capture the operator so we can deal with an EQ operand later */
		if (dbms == DBMS.SQLSERVER && isDisableCursorsLocal) {
			// With cursors disabled, the operator is kept from the first call of a browse. A later
			// change to operator then does not alter how the running browse re-positions or skips
			// rows.
			if (paginationOperator == null) {
				paginationOperator = operator;
			}
		} else {
			paginationOperator = operator;
		}

		// Only SQL Server with both cursor switches on, and an operator other than EQ, pages by
		// key here. Each page is re-run from a boundary key, not from a row offset. EQ reads and
		// every other DBMS use the offset branch below.
		if (dbms == DBMS.SQLSERVER && isDisableCursorsLocal && !"EQ".equals(paginationOperator)) {
			if (moreData) {
				if (doNext) {
					if (direction < 0) {
						// Direction changed: restart the browse forwards
						startNextPrev(keyArray[currentKeyNumber], 1);
					}
					moreData = resultSet.next();
				} else {
					if (direction > 0) {
						// Direction changed: restart the browse backwards and advance twice
						startNextPrev(keyArray[currentKeyNumber], -1);
						// A backward restart reads two rows and keeps only the second, so the
						// first row of the restarted browse is skipped.
						moreData = resultSet.next();
					}
					moreData = resultSet.next();
				}
			}
			if (!moreData) {
				if (paginationLimit > 0) {
					
					/*
					 * Re-positioning requires a re-fetch. Prefer first the end of page, second
					 * the last key, then the original key
					 */
					if (originalKey instanceof byte[]) {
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
								browseStmt.setBytes(2, endPagePrimaryKeyBytes);
							} else {
								browseStmt.setBytes(2, new byte[keyArray[0].getBytes().length]);
							}
						} 
					} else if (originalKey instanceof Integer) {
						// A relative file with no recorded page end has no further page, so the
						// browse ends here.
						if (endPageInt == null) {
							endPageKeyBytes = null;
							endPagePrimaryKeyBytes = null;
							prevKeyBytes = null;
							moreData = false;
							return moreData;
						}
						browseStmt.setInt(1, endPageInt);
					}
					resultSet = browseStmt.executeQuery();
					// The boundary keys belong to the page just left. They are cleared so that
					// only rows of the new page can set them again.
					endPageKeyBytes = null;
					endPagePrimaryKeyBytes = null;
					lastRowKeyBytes = null;
					prevKeyBytes = null;
					endPageInt = null;
					// Advance to the "more data" record
					if (doNext) {
						// GE and LE re-run the query from the boundary row itself, which was
						// already returned. The first row is skipped.
						if ("GE".equals(paginationOperator) || "LE".equals(paginationOperator)) {
							
							// Second record, since first was equal to the previous end of page
							moreData = resultSet.next();
							if (moreData) {
								moreData = resultSet.next();
							}
						} else {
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
				// The last row of a full page supplies the boundary for the next re-fetch. With a
				// limit of 50, the key of row 50 is kept.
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
					// Each row before the page end updates prevKeyBytes. At the boundary it holds
					// the key of row limit-1, which is then compared with the end-page key.
					if (isUsingAlternateKey) {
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
				if (doNext) {
					moreData = resultSet.next();
				} else {
					moreData = resultSet.previous();
				}
			}
			// EQ reads never fetch a further page. A missing row means the key has no more
			// matches.
			if (!moreData && "EQ".equals(paginationOperator)) {
				return moreData;
			}
			if (!moreData) {
				if (paginationLimit > 0) {
					// The offset moves one page per re-fetch. With a limit of 100, moving forward
					// from offset 0 gives 100, and moving back from 100 gives 0. Moving back from
					// 0 gives -100, and no query is run.
					if (doNext) {
						paginationOffset += paginationLimit;
					} else {
						paginationOffset -= paginationLimit;
						if (paginationOffset < 0) {
							return false;
						}
					}
					if (originalKey instanceof byte[]) {
						if (originalKeyEbcidic != null) {
							browseStmt.setBytes(1, originalKeyEbcidic);
						} else {
							browseStmt.setBytes(1, (byte[]) originalKey);
						}

					} else if (originalKey instanceof Integer) {
						browseStmt.setInt(1, (Integer)originalKey);
					}
					// Limit and offset are bound after the key parameter, so the key stays
					// parameter 1.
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
					instance.primeKey1 = instance.resultSet.getCharacterStream(2);
				} else { 
					instance.primeKey1 = instance.resultSet.getBytes(2);
				}
			}
			@Override
			void getRelativePrimeKey(VDB instance) throws SQLException {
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
	
		abstract void resetRecordValues(VDB instance);
		abstract void getRecordData(VDB instance) throws SQLException; 
		abstract void getPrimeKey(VDB instance) throws SQLException;
		abstract void getRelativePrimeKey(VDB instance) throws SQLException;
		abstract void getAlternateKey(VDB instance) throws SQLException;
	}

	/* Statements tracked by the statement registry */
    private Statement createTrackedStatement() throws SQLException {
    	Statement stmt = conn.createStatement();
    	// Wrapping registers the statement with statementRegistry.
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
		if (paginationNextPrev(forward)) {
			/* Data retrieved */
			whichRecord.getRecordData(this);
			switch(this.fileType) {
				case INDEXED:
					whichRecord.getPrimeKey(this);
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
        return advanceAndRetrieveDataImpl(getNext, false);
    }

    public int advanceAndRetrieveData(boolean getNext, boolean genericFromKeyAllowed) {
        return advanceAndRetrieveDataImpl(getNext, genericFromKeyAllowed);
    }

    private int advanceAndRetrieveDataImpl(boolean getNext, boolean genericFromKeyAllowed) {
        String func = ".advanceAndRectrieveData(): ";
        // Read the next or previous record
        try {
            if (getNext) {
                // A non-null status from getNextData or getPrevData ends the read before any
                // record checks.
                Integer fs1 = getNextData();
                if (fs1 != null) return fs1;
            } else {
                Integer fs1 = getPrevData();
                if (fs1 != null) return fs1;
            }
        } catch (SQLException e) {
            // Any SQL failure marks the file as being in error and drops the result set before the
            // exception is raised.
            this.readState = READSTATE.ERROR;
            closeResultSet();
            LogAndThrowException(PGM+".advanceAndRectrieveData(): : Cannot retrieve data into variable for '" + getFilteredFilename()  + "' (table name " + this.sqlTableName + ") because "+e.getMessage(),true);
            return -90;
        }

        // Use record data as a check for a missing record
        if (this.record1 == null) {
            // The random-read status is used only when neither the current nor the previous record
            // exists and the read is random. Every other empty read is end of file.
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
            // A generic read requires originalKey to be a byte array. Its length fixes how many
            // record bytes are compared, taken from the key's record position. A 2-byte key at
            // position 10 compares record bytes 10 and 11.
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
            // The next record is read ahead. A status of -2 means it shares the current record's
            // alternate key.
            if (isEqual(this.altKey1,this.altKey2)) {
                setIOStatus(-2);
                return -2;
            }
        }
        setIOStatus(0);
        return 0;
    }


}
