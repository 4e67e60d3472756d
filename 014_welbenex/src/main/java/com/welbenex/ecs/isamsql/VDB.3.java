package com.welbenex.ecs.isamsql;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Utilities;
import com.welbenex.ecs.exec.Variable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class VDB{
	public static String PGM = "VDB";
	private static SqlConnections GlobalSqlConnections = null;
	private int BuffSize = -1;
	private Vector<SqlColumn> columns = null;
	private String sqlTableName = null;
	private String sqlCatalogName = null;
	private String sqlSchemaName = null;
	/** The possible names the mapped SQL table for this VDB could have */
	private String[] candidateSqlTableNames = null;
	public Connection conn = null;
	public Variable fileStatus = null;
    public static boolean LOGVDB = false;
    public DBMS dbms = DBMS.UNKNOWN;
    public int driverMajorVersion;
    public READSTATE readState = READSTATE.CLOSED;

	/*
	 * If the table is found on the passed connection, the table name fields and conn are set
	 * and true is returned. Otherwise false is returned.
	 */
	private boolean findTableInConnection(String candidateTableName, Connection candidateConnection){
		Statement stmt = null;
		boolean ret = false;
		if(VDBMetadataCache.isEnabled()){
			try{
				String schema = candidateConnection.getSchema();
				// do requested table first
				VDBMetadataCache.TableMetadata cached = VDBMetadataCache.getTableMetadata(candidateConnection, null, schema, candidateTableName);
				// A cached entry for the exact name settles the result, even when it is negative,
				// so the uppercase and qualified forms are then not tried. When a table is
				// missing, the live lookup below caches negatives for both the exact and uppercase
				// names, so repeat calls stop at this check.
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
				if(posn1 > 0){
					String catalogPart = null;
					String schemaPart = null;
					String tablePart = null;
					int posn2 = candidateTableName.indexOf('.', posn1+1);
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
						// Retry the qualified parts in uppercase; a match stores the uppercase
						// names in the fields.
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
				// The transaction opened by these metadata calls is committed only when buffering
				// is on, autocommit is off and the connection name contains DB2. Errors here are
				// ignored.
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
	
	private void findConnection(){
		String func = ".findConnection(): ";
		// The full search runs only while the connection or the table name is unknown; otherwise
		// only buffering is set.
		if(conn == null || sqlTableName == null){
			TreeMap<String, Connection> conns;
			// case 1.  We don't have a connection and don't have a table name
			if(conn == null){
				// if this is first open, determine connection info
				if(GlobalSqlConnections == null){
					GlobalSqlConnections = new SqlConnections();
					GlobalSqlConnections.storeConnectionInfo();
				}
				// Copy the global connection infos so that pruning by the file name's first part
				// below never removes entries from the shared map.
				TreeMap<String,SqlConnectionInfo> conInfos = new TreeMap<String,SqlConnectionInfo>();			
				conInfos.putAll(GlobalSqlConnections.getConnections());
				if(conInfos.isEmpty()){
					warning("findConnection", "file missing and non optional open");
					closeResultSet();
					setIOStatus(-35);
					readState = READSTATE.ERROR;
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
				String[] dsnComponents =  dbTable.split("\\.");
				int dsnRangeFrom = 0;
				Iterator<String> iter;
				// The first part is looked up by exact key, but other keys are dropped only when
				// they differ from it ignoring case. For "sales.CUST.DAT" with a "sales"
				// connection, only "sales" stays and candidate names are built from "CUST" and
				// "DAT". A single-part name never selects a connection.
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
					// Reached only if the call above returns instead of throwing; conn stays null
					// so findTable reports failure.
					conn = null;
					return;
				}
				// Forget the connection infos whose connections could not be opened
				if(conns.size() != conInfos.size()){
					Iterator<Map.Entry<String,Connection>> iterConn = conns.entrySet().iterator();
					// setInfos is a live key view of conInfos. Removing the opened names leaves
					// only those that failed to open, and those are dropped from the global list
					// so later opens do not retry them.
					Set<String> setInfos = conInfos.keySet();
					while(iterConn.hasNext()){
						Map.Entry<String,Connection> entryConn = iterConn.next();
						setInfos.remove(entryConn.getKey());
					}
					for(String aConnName : setInfos){
						GlobalSqlConnections.removeConnection(aConnName);
					}
				}
				// A connection named "file" takes precedence: when it is open, it is the only one
				// searched.
				Connection trial = conns.get("file");
				if(trial != null){
					setBuffering(trial);
					for(String candidateTableName: candidateSqlTableNames){
						if(findTableInConnection(candidateTableName, trial))
							break;
					}
				}else{
					Iterator<Map.Entry<String,Connection>> connIter = conns.entrySet().iterator();
					// Connections are tried in key order and, within each, candidate names in
					// their built order. The first hit ends the whole search.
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
				// No connection held any candidate table, so keep "file" or else the first
				// connection by key, with no table found.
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
				// Only the chosen connection stays open; every other connection opened here is
				// closed.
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
				for (String onePossibleTableName : candidateSqlTableNames) {
					if(findTableInConnection(onePossibleTableName, conn))
						break;
				}
			}
		}else{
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
		String func = ".findTable(): ";
		// Perform table search on current connections and open any connections that can map to the SQL file name
		findConnection();
		if(conn == null)
			return false;
		// conn is guaranteed to be non-null.  Use to determine databasename based on dbms and settings
        if( new DetermineDBNameAndSettings().invoke() )return false;

        // Emptying or removing runs before indexing and creating, so those steps see the table as
        // it is after it.
        emptyOrRemoveTableIfRequired(emptyIt, removeIt, isEbcdicBinaryColumn());
		if( addIndexToExistingIfRequired(emptyIt, createIt, removeIt, isEbcdicBinaryColumn()) ) return false;
		// see if need to create the table
		if( createTable(createIt) ) return false;
        //  create an EBCDIC column if indicated
        if(isEbcdicBinaryColumn() && addEBCDICIndexColumn(emptyIt, createIt, removeIt) )
			return false;
		// Columns are read last so they reflect any table created or altered above.
		columns = SqlColumn.getColumns(sqlTableName, conn, dbms, driverMajorVersion, !Utilities.isCurrentEnviromentCICS());
		if(columns == null){
			// The status is set before logging so that the message shows it.
			setIOStatus(-90);
			Logit("file status=" + (fileStatus==null?"ERROR_OTHER":fileStatus.toText())  + "  ERROR! SQL table mapping to VDB file could not be determined.  External filename is " + getFilename() + ". SQL Table name is " + sqlTableName, func);
			setIOStatus(-90);
			return false;
		}
		return true;
	}
}
