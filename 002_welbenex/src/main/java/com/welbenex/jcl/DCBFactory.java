/*
 * Chooses between a database-backed DCBDB and a plain DCB each time one is built, based on the
 * dcb.mode.db system property, which is read once and cached. In database mode it connects through
 * the dcb.db.* properties and creates the DCBDB table if it is missing. The table name suffix and
 * the detected DBMS are static state shared by all callers.
 */
package com.welbenex.jcl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DCBFactory {

	public enum DBMS {
		UNKNOWN, POSTGRESQL, DB2, ORACLE, MYSQL, H2, DERBY, HIVE, SPLICE, SQLSERVER
	};

	/**
	 * Null means the property has not been read yet, so setting it back to null makes the next
	 * isModeDcbDB call read it again.
	 */
	private static Boolean modeDcbDB = null;

	private static DBMS dbms = DBMS.UNKNOWN;

	public static DBMS getDbms() {
		return dbms;
	}

	/**
	 * Appended to DCBDB to form the table name; it is empty until setupDCBDB finds dcb.db.table
	 * set.
	 */
	private static String dcbTableNameExt = "";

	// Common Create table statement.
	private static final String dcbCreateTableHeader = "CREATE TABLE \"DCBDB";
	private static final String dcbCreateCols = "( DSNAME VARCHAR(50 ) NOT NULL PRIMARY KEY, LRECL VARCHAR(6 ), DSORG VARCHAR(5 ), ORIENTATION VARCHAR(50 ), "
			+ "PROTOTYPE VARCHAR(6 ), RECFM VARCHAR(5 ), RECMIN VARCHAR(6 ), RECAVG VARCHAR(6 ), CHARSET VARCHAR(50 ), "
			+ "BLKSIZE VARCHAR(7 ), GDG_LIMIT VARCHAR(7 ), KEYLEN VARCHAR(7 ), KEYOFF VARCHAR(7 ), ALTKEYOFFS VARCHAR(7 ), "
			+ "ALTKEYLENS VARCHAR(7 ), ALTKEYDUPS VARCHAR(7 ), ALTKEYGROUPS VARCHAR(20 ), LABEL VARCHAR(20 ), "
			+ "EXPDT VARCHAR(26 ), REUSE VARCHAR(20 ), RELATE VARCHAR(50 ), ASSOCIATES VARCHAR(50 ), PATH VARCHAR(50 ), UPDATE_USER VARCHAR(50 ), UPDATE_TS DATETIME )";
	/**
	 * Same columns as dcbCreateCols, except that UPDATE_TS is TIMESTAMP here rather than DATETIME.
	 */
	public static final String dcbCreatePGCols = "( DSNAME VARCHAR(50 ) NOT NULL PRIMARY KEY, LRECL VARCHAR(6 ), DSORG VARCHAR(5 ), ORIENTATION VARCHAR(50 ), "
			+ "PROTOTYPE VARCHAR(6 ), RECFM VARCHAR(5 ), RECMIN VARCHAR(6 ), RECAVG VARCHAR(6 ), CHARSET VARCHAR(50 ), "
			+ "BLKSIZE VARCHAR(7 ), GDG_LIMIT VARCHAR(7 ), KEYLEN VARCHAR(7 ), KEYOFF VARCHAR(7 ), ALTKEYOFFS VARCHAR(7 ), "
			+ "ALTKEYLENS VARCHAR(7 ), ALTKEYDUPS VARCHAR(7 ), ALTKEYGROUPS VARCHAR(20 ), LABEL VARCHAR(20 ), "
			+ "EXPDT VARCHAR(26 ), REUSE VARCHAR(20 ), RELATE VARCHAR(50 ), ASSOCIATES VARCHAR(50 ), PATH VARCHAR(50 ), UPDATE_USER VARCHAR(50 ), UPDATE_TS TIMESTAMP )";

	/**
	 * Each overload asks isModeDcbDB first, so in database mode every instance created also reruns
	 * setupDCBDB.
	 */
	public static DCB getInstance() {
		if (DCBFactory.isModeDcbDB()) {
			return new DCBDB();
		}
		return new DCB();
	}

	public static DCB getInstance(DCB cpy) {
		if (DCBFactory.isModeDcbDB()) {
			return new DCBDB(cpy);
		}
		return new DCB(cpy);
	}

	public static DCB getInstance(String dsn, String dsnPath) {
		if (DCBFactory.isModeDcbDB()) {
			return new DCBDB(dsn, dsnPath);
		}
		return new DCB(dsn, dsnPath);
	}

	public static DCB getInstance(String dsn, String dsnPath, boolean forUpdate) {
		if (DCBFactory.isModeDcbDB()) {
			return new DCBDB(dsn, dsnPath, forUpdate);
		}
		return new DCB(dsn, dsnPath, forUpdate);
	}

	/**
	 * Synchronized on the class so the property is read and cached once; any value other than
	 * "true" in any case, including an absent property, selects file mode.
	 */
	public static Boolean isModeDcbDB() {
		synchronized (DCBFactory.class) {
			if (modeDcbDB == null) {
				if ("true".equalsIgnoreCase(System.getProperty("dcb.mode.db"))) {
					DCBFactory.setModeDcbDB(true);
				} else
					DCBFactory.setModeDcbDB(false);
			}
			// This runs on every call in database mode, not just the first, so each call opens a
			// new connection and checks the table again.
			if (modeDcbDB) {
				DCBFactory.setupDCBDB();
			}
			return modeDcbDB;
		}
	}

	public static void setModeDcbDB(Boolean modeDcbDB) {
		DCBFactory.modeDcbDB = modeDcbDB;
	}

	public static String getDcbTableNameExt() {
		return dcbTableNameExt;
	}

	public static void setDcbTableNameExt(String dcbTableNameExt) {
		DCBFactory.dcbTableNameExt = dcbTableNameExt;
	}

	public static void setupDCBDB() {

		Connection connection = null;
		java.sql.Statement stmt = null;
		String url = System.getProperty("dcb.db.url");
		String user = System.getProperty("dcb.db.user");
		String pass = System.getProperty("dcb.db.pass");
		String driver = System.getProperty("dcb.db.driver");
		String tableExt = System.getProperty("dcb.db.table");

		// A case-insensitive substring test: a URL such as jdbc:postgresql:mydb sets POSTGRESQL,
		// and any other URL leaves dbms unchanged.
		if (System.getProperty("dcb.db.url").toLowerCase().contains(DBMS.POSTGRESQL.toString().toLowerCase())) {
			dbms = DBMS.POSTGRESQL;
		}
		try {

			if (driver != null) {
				Class.forName(driver);
			}

			connection = DriverManager.getConnection(url, user, pass);
			if (connection != null) {

				if (tableExt != null) {
					setDcbTableNameExt(tableExt);
				}

				DatabaseMetaData dbmd = connection.getMetaData();

				// Searches the connection's current schema; with suffix _A the name searched for
				// is DCBDB_A.
				ResultSet mdrs = dbmd.getTables(null, connection.getSchema(),
						"DCBDB" + DCBFactory.dcbTableNameExt, new String[] { "TABLE" });

				// No row means the table is absent; the header opens a double-quoted name that is
				// closed here, giving CREATE TABLE "DCBDB_A"( ... ).
				if (!mdrs.next()) {
					String sql = dcbCreateTableHeader + dcbTableNameExt + "\"" + dcbCreateCols;
					if (dbms == DBMS.POSTGRESQL) {
						sql = dcbCreateTableHeader + dcbTableNameExt + "\"" + dcbCreatePGCols;
					}
					stmt = connection.createStatement();
					stmt.executeUpdate(sql);
				}
			} else {
				System.err.println("Connection Failed! Check output console");
			}

		} catch (SQLException e) {
			// Errors are only printed, so the method returns normally.
			System.err.println("DCBFactory->setupDCBDB()" + e.getMessage());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
			}
		}
	}
}
