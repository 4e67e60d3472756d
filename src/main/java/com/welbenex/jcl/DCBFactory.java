package com.welbenex.jcl;

import com.welbenex.ecs.isamsql.DBMS;
import com.welbenex.pgm.Utils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/*
 * This class controls whether the DCBs are physical (flat files) or database tables.
 */
public class DCBFactory {
	/**
	 * Null until first read; isModeDcbDB then fills it from dcb.mode.db unless setModeDcbDB was
	 * called first.
	 */
	private static Boolean modeDcbDB = null;
	/**
	 * Stays UNKNOWN until setupDCBDB sees "postgresql" in the URL; it is never set back.
	 */
	private static DBMS dbms = DBMS.UNKNOWN;
	public static DBMS getDbms() {
		return dbms;
	}
	
	private static final String dcbCreateTableHeader = "CREATE TABLE \"DCBDB";
	private static String dcbTableNameExt = ""; 
	private static final String dcbCreateCols = "( DSNAME VARCHAR(50 ) NOT NULL PRIMARY KEY, LRECL VARCHAR(6 ), DSORG VARCHAR(5 ), ORIENTATION VARCHAR(50 ), PROTOTYPE VARCHAR(6 ), RECFM VARCHAR(5 ), RECMIN VARCHAR(6 ), RECAVG VARCHAR(6 ), CHARSET VARCHAR(50 ), BLKSIZE VARCHAR(7 ), GDG_LIMIT VARCHAR(7 ), KEYLEN VARCHAR(7 ), KEYOFF VARCHAR(7 ), ALTKEYOFFS VARCHAR(7 ), ALTKEYLENS VARCHAR(7 ), ALTKEYDUPS VARCHAR(7 ), ALTKEYGROUPS VARCHAR(20 ), LABEL VARCHAR(20 ), EXPDT VARCHAR(26 ), REUSE VARCHAR(20 ), RELATE VARCHAR(50 ), ASSOCIATES VARCHAR(50 ), PATH VARCHAR(50 ), UPDATE_USER VARCHAR(50 ), UPDATE_TS DATETIME )";
	public static final String dcbCreatePGCols = "( DSNAME VARCHAR(50 ) NOT NULL PRIMARY KEY, LRECL VARCHAR(6 ), DSORG VARCHAR(5 ), ORIENTATION VARCHAR(50 ), PROTOTYPE VARCHAR(6 ), RECFM VARCHAR(5 ), RECMIN VARCHAR(6 ), RECAVG VARCHAR(6 ), CHARSET VARCHAR(50 ), BLKSIZE VARCHAR(7 ), GDG_LIMIT VARCHAR(7 ), KEYLEN VARCHAR(7 ), KEYOFF VARCHAR(7 ), ALTKEYOFFS VARCHAR(7 ), ALTKEYLENS VARCHAR(7 ), ALTKEYDUPS VARCHAR(7 ), ALTKEYGROUPS VARCHAR(20 ), LABEL VARCHAR(20 ), EXPDT VARCHAR(26 ), REUSE VARCHAR(20 ), RELATE VARCHAR(50 ), ASSOCIATES VARCHAR(50 ), PATH VARCHAR(50 ), UPDATE_USER VARCHAR(50 ), UPDATE_TS TIMESTAMP )";

	/**
	 * Every getInstance overload picks DCBDB or DCB from the same mode check, so all overloads
	 * must stay in step.
	 */
	public static DCB getInstance() {
		if ( isModeDcbDB() ) {
			return new DCBDB();
		} else {
			return new DCB();
		}
	}
	
	public static DCB getInstance( DCB cpy ) {
		if ( isModeDcbDB() ) {
			return new DCBDB( cpy );
		} else {
			return new DCB( cpy );
		}
	}
	
	public static DCB getInstance( String dsn, String dsnPath ) {
		if ( isModeDcbDB() ) {
			return new DCBDB( dsn, dsnPath );
		} else {
			return new DCB( dsn, dsnPath );
		}
	}
	
	public static DCB getInstance( String dsn, String dsnPath, boolean forUpdate ) {
		if ( isModeDcbDB() ) {
			return new DCBDB( dsn, dsnPath, forUpdate );
		} else {
			return new DCB( dsn, dsnPath, forUpdate );
		}
	}
	
	/**
	 * As getInstance(dsn, dsnPath, forUpdate), for a dataset of a tape library when isTape is set.
	 */
	public static DCB getInstance( String dsn, String dsnPath, boolean forUpdate, Boolean isTape ) {
		DCB dcb = getInstance( dsn, dsnPath, forUpdate );
		if ( Boolean.TRUE.equals( isTape ) ) {
			dcb.setTapeDCB();
		}
		return dcb;
	}
	
	/**
	 * Returns true if the MODE is to use the DB for the DCBDB
	 */
	public static Boolean isModeDcbDB() {
		synchronized ( DCBFactory.class ) {
			if ( modeDcbDB == null ) {
				// Only the text "true" in any case turns DB mode on; absent or other values mean
				// flat files.
				if ( "true".equalsIgnoreCase( Utils.getProperty( "dcb.mode.db" ) ) ) {
					setModeDcbDB( true );
				} else {
					setModeDcbDB( false );
				}
			}
	        // Runs on every call while DB mode is on, not only the first, so each getInstance
	        // opens a connection and checks the table again.
	        if ( modeDcbDB ) {
	        	setupDCBDB();
	        }
			return modeDcbDB;
		}
	}
	
	/**
	 * Sets whether the MODE should use the DB for the DCBDB
	 */
	public static void setModeDcbDB( Boolean mode ) {
		modeDcbDB = mode;
	}
	
	/**
	 * Returns the DCBDB table extension if it should be different than the default
	 */
	public static String getDcbTableNameExt() {
		return dcbTableNameExt;
	}
	/**
	 * Sets the DCBDB table extension if it should be different than the default
	 */
	public static void setDcbTableNameExt( String tableNameExt ) {
		dcbTableNameExt = tableNameExt;
	}

    
    /**
     * Checks for existence of default DCBDB table, and if not found, creates it.
     */
    public static void setupDCBDB() {
		String url = Utils.getProperty( "dcb.db.url" );
		String user = Utils.getProperty( "dcb.db.user" );
		String pass = Utils.getProperty( "dcb.db.pass" );
		String driver = Utils.getProperty( "dcb.db.driver" );
		String tableExt = Utils.getProperty( "dcb.db.table" );
		
		// Reads the property again rather than using url, so a missing dcb.db.url throws
		// NullPointerException here before any connection is tried.
		if ( Utils.getProperty( "dcb.db.url" ).toLowerCase().contains( "postgresql" ) ) {
			dbms = DBMS.POSTGRESQL;
		}
    	 
    	Connection connection = null;
    	java.sql.Statement stmt = null;
    	try {
    		if ( driver != null ) {
    			Class.forName(driver);
    		}
    		connection = DriverManager.getConnection(url, user, pass);
    		if (connection != null) {
				// The extension is applied only once a connection exists, and it stays set for
				// later calls; it is never reset to the default.
				if ( tableExt != null ) {
					setDcbTableNameExt( tableExt );
				}
	    		DatabaseMetaData dbmd = connection.getMetaData();
	    		// The table is created with its quoted name, the one that the runtime and the store use.
	    		ResultSet mdrs = dbmd.getTables(null, connection.getSchema(), "DCBDB" + dcbTableNameExt, new String[] { "TABLE" }); 
	    		if ( !mdrs.next() ) {
	    			/* Create the table if not already there */
	    			String sql = dcbCreateTableHeader + dcbTableNameExt + "\"" + dcbCreateCols;
	    			// PostgreSQL, DB2 and Derby have no DATETIME type, so their column list ends with
	    			// UPDATE_TS TIMESTAMP; the two lists must otherwise stay identical.
	    			if ( dbms == DBMS.POSTGRESQL || url.toLowerCase().contains( "db2" ) || url.toLowerCase().contains( "derby" ) ) {
	    				sql = dcbCreateTableHeader + dcbTableNameExt + "\"" + dcbCreatePGCols;
	    			}
		    	    stmt = connection.createStatement();
		    	    stmt.executeUpdate(sql);
	    		}
    		} else {
    			System.err.println("Connection Failed! Check output console");
    		}
    	} catch (SQLException e) {
    		// Failures are only printed; the caller still gets DB mode and DCBDB instances even if
    		// the table could not be created.
    		System.err.println( "DCBFactory->setupDCBDB()" + e.getMessage() );
    		return;
    	} catch (ClassNotFoundException e) {
    		e.printStackTrace();
    		return;
    	} finally {
    		try {
    			if ( stmt != null ) { stmt.close(); }
    			if ( connection != null ) { connection.close(); }
    		} catch (SQLException ex) {
    		}
    	}
    }
}
