package com.welbenex.ecs.isamsql;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Utilities;
import com.welbenex.ecs.exec.Variable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Vector;

public class VDB {
	public static String PGM="VDB";
	private int BuffSize = -1;
	private Vector<SqlColumn> columns = null;
	private String sqlTableName = null;
	private String[] candidateSqlTableNames = null;
	public Connection conn = null;
	public int recordTo = 0;
	public int numberOfKeys = 0;
	public String[] keyNameArray = new String[256];
	public Variable[] keyArray = new Variable[256];
	private byte[][] keyBuffers = new byte[256][];
	public boolean[] isKeyDuplicates = new boolean[256];
	public static boolean LOGVDB = false;
	public String primaryKeyColumn = null;
	public String aixOrPathName = null;
	private long buffering = 1;

	private String blobTypeName = "BLOB";
	private String blobTypeNameMax = "BLOB";
	private String idxTypeName = "BLOB";
	private String topClause = "";
	private String notNullPrimaryKeyOption = " not null primary key";
	private int blobTypeMaxSize = Integer.MAX_VALUE;
	private int blobTypeMultiplier = 1;
	public DBMS dbms = DBMS.UNKNOWN;
	public int driverMajorVersion = 0;

	public READSTATE readState=READSTATE.CLOSED;
	/**
	 * Adds an EBCDIC sortable binary column for every key that has no "ci_" column yet.
	 * The first added column gets a primary key constraint (plus an index on the ASCII key column),
	 * later ones get a plain index.
	 * Returns true when an error status was set.
	 */
	private boolean addEBCDICIndexColumn(boolean emptyIt,boolean createIt,boolean removeIt) {
		final String func=".addEBCDICIndexColumn(): ";

			Statement stmt = null;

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
					boolean primaryKeyCreated = false;
					if (allSqlCols.size() > 0) {
						for (i = 0; i < numberOfKeys; i++) {
							boolean found = false;
							for (SqlColumn aColumn : allSqlCols) {
								// A key already has its EBCDIC column when some column name starts
								// with "ci_" and ends with the key name, ignoring case.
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
									ebcdicKeyName = generateEbcdicIndexKeyName(keyNameArray[i], primaryKeyColumn.equals(keyNameArray[i]));
									alterStr += "add " + ebcdicKeyName + " " +
											String.format(idxTypeName,getKeySize(keyArray[i])) + " not null";
								}
								// On DB2 a default is added so that rows already in the table get
								// a value for the new not null column.
								if (dbms == DBMS.DB2) {
									alterStr += " default 0";
								}
								alterStr += ";";
	
								try {
									stmt = createTrackedStatement();
									stmt.execute(alterStr);
									//add primary index field, let it fail if already there
									if (primaryKeyCreated) {
										String indexKey = "create index " + sqlTableName + "_ci_" + keyNameArray[i]
												+ "_index on " + sqlTableName + "(" + generateEbcdicIndexKeyName(keyNameArray[i], primaryKeyColumn.equals(keyNameArray[i])) + ")";
										stmt.execute(indexKey);
	
									} else {
										String primaryKeyStr = "alter table " + sqlTableName + " add constraint " + sqlTableName
												+ "_ci_" + keyNameArray[i] + "_pk primary key  (" + generateEbcdicIndexKeyName(keyNameArray[i], primaryKeyColumn.equals(keyNameArray[i])) + ")";
										stmt.execute(primaryKeyStr);
										//still need the ASCII primary key value index queryable
										String indexASCIIKeyIdx = "create index " + sqlTableName + "_" +
												keyNameArray[i] + "_index on " + sqlTableName + "(" + keyNameArray[i] + ")";
										stmt.execute(indexASCIIKeyIdx);
										primaryKeyCreated = true;
									}
	
									// The ALTER text is reset after every key, so each missing key
									// runs its own ALTER statement.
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
									try {
										stmt.close();
	
										if (conn.getAutoCommit() == false) {
											conn.commit();
										}
	
										// Cached metadata describes the old columns and must not
										// be reused after a schema change.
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
	 * Runs one statement and commits it when auto-commit is off. Returns true only if both steps
	 * succeed. A missing connection or a blank statement returns false without running anything.
	 */
	public boolean execSQL(String sqlStmt) { 

		Statement stmt = null;

		// This may supply conn when no transaction scope has provided one.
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
	 * Creates the data table under the first candidate name that works, then creates the alternate
	 * key indexes. It does nothing when a table name is already known. Returns true on error.
	 */
	private boolean createTable(boolean createIt) {
		final String func=".createTable(): ";

			Statement stmt = null;
			String stmtStr;
			int j, k;
			String why = "";

			if (conn != null  && sqlTableName == null) {  //conn can be null (CICS at start and not open) 
			
				 if (createIt==true) {
					j = 0;
					// Candidate names are tried in order. sqlTableName is set only once a create
					// succeeds, which ends the loop. If every candidate fails, why holds the last
					// error message.
					while (sqlTableName == null && j < candidateSqlTableNames.length) {
						String dbTable = candidateSqlTableNames[j++];
						try {
												
							//CREATE TABLE
							if (recordTo > blobTypeMaxSize || dbms==DBMS.SQLSERVER) {
								stmtStr = "create table " + dbTable + " (data " + blobTypeNameMax;
							} else {
								stmtStr = "create table " + dbTable + " (data " + String.format(blobTypeName,recordTo * blobTypeMultiplier);
							}
	
							for (k = 0; k < numberOfKeys; k++) {
								String idxFinalTypeName=null;
								if (keyArray[k] == null) {
									idxFinalTypeName=idxTypeName;
								}
								else { 
									idxFinalTypeName=String.format(idxTypeName,getKeySize(keyArray[k]));
								}
								stmtStr += ", " + keyNameArray[k] + " "
										+ idxFinalTypeName;
	
								// With EBCDIC binary columns the data table gets no inline primary
								// key. That constraint goes on the ci_ column added by
								// addEBCDICIndexColumn.
								if (primaryKeyColumn.equals(keyNameArray[k]) && !isEbcdicBinaryColumn()) {
									stmtStr += this.notNullPrimaryKeyOption;
								}
							}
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
							VDBMetadataCache.clearTable(sqlTableName); //table changed, metadata will be wrong, clear cache
							if (LogSetup.IS_LOGGING) {
								LogSetup.LOGGER.fine("Cleared cache entries after creating table: " + sqlTableName); 
							}							
	
							// Every key except the primary key gets its own index. The index is
							// unique unless the key allows duplicates.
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
							// After a failed statement PostgreSQL rejects further statements in
							// the same transaction until a rollback, so the next candidate name
							// would fail too.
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
			// A return of true means failure. Without createIt a missing table also returns true,
			// but no I/O status is set.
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

		// Under CICS existing tables are never altered here.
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

					for (k = 0; k < numberOfKeys; k++) {
						boolean found = false;
						for (SqlColumn aColumn : allSqlCols) {
							if (keyNameArray[k].equalsIgnoreCase(aColumn.getName())) {
								found = true;
								break;
							}
						}

						// In EBCDIC binary mode, missing key columns are not added by this method.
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
							alterStr += "add " + keyNameArray[k] + " " + 
									String.format(idxTypeName,this.getKeySize(keyArray[k]));
							//add physical BLOB key
							//break the key column name up into offset/length components so it can be populated
							int len = 0;
							int off = 0;
							// The part after the first three characters is split into
							// "__"-separated components of the form offset_length. For "10_8" the
							// offset is 10 and the length 8. For "10_8__30_4" the lengths add up
							// to 12 and the offset stays 0, since an offset is kept only for a
							// single component. Components that do not parse as numbers are
							// skipped.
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
									continue;
								}
							}
						
							// Only keys whose name yields a nonzero length get a SqlColumn, a key
							// buffer and a place in the data load and index steps below.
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
	
								// The key buffer is sized to the length decoded from the column
								// name.
								keyBuffers[k] = new byte[len]; // since we know the size, put is it here.
								numAdded++;    
							}
						}

					}

					if (numAdded>0) {
						try {
							stmt = createTrackedStatement();
	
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
							// When not yet loaded, the column list is read after the ALTER, so the
							// select list includes the columns just added.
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
	
							// updateBytes and updateRow need an updatable result set. Splice gets
							// the default statement type instead.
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
	
									for (int j = 0; j < aColumn.getComponentCount(); j++) {
										System.arraycopy(data, aColumn.getOffset(j), key, 0, aColumn.getLength(j));
									}
									allRecords.updateBytes(aColumn.getName(), key);
	
								}
	
								allRecords.updateRow();
	
								// buffering starts at 1 and counts updated rows, so with BuffSize
								// 100 a commit follows rows 100, 200 and so on. With the default
								// BuffSize of -1 there are no interim commits.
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
								// The final commit is tied to BuffSize, just like the interim
								// ones.
								if ((BuffSize > 0) && (conn.getAutoCommit() == false)) {
									conn.commit();
								}
							} catch (Exception e) {
							}
	
						}
						
						// Each index is created only after the new column has been filled from the
						// record data.
						try { //now and only now build the alternate index once data is added
							for (SqlColumn aColumn : addedColumns) {
								String createIdxStr = "create ";
								for (k = 0; k< numberOfKeys; k++) {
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
									if (aixOrPathName != null) {
										// topClause goes in front of the column list of the
										// ordered view.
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
									// A failed AIX or PATH view only raises a warning. The open
									// still goes on.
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
					
					// This is reached only when no column was added. A failed view is rolled back
					// to the savepoint and reported as a warning, and the method still returns
					// false.
					if (aixOrPathName != null) {	//create PATH view if it does not exist yet
												 //done under a savepoint so a failure can be rolled back
						Savepoint save=null;
						try {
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

}
