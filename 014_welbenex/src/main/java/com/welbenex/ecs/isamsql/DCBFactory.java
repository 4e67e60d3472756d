/*
 * Chooses between the plain DCB and the database-backed DCBDB for every getInstance call, based on
 * the dcb.mode.db system property. isModeDcbDB decides the mode once and caches it in modeDcbDB.
 * While the mode is on, it runs setupDCBDB on each call. setupDCBDB connects with the dcb.db.*
 * properties, records whether the database is PostgreSQL, and creates the table DCBDB plus an
 * optional suffix when it is missing. The mode flag, the detected DBMS and the suffix are static
 * state shared by all callers.
 */
package com.welbenex.ecs.isamsql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DCBFactory {

	/**
	 * Only POSTGRESQL is ever assigned in this class; any other database leaves dbms at UNKNOWN.
	 */
	public enum DBMS {
		UNKNOWN, POSTGRESQL, DB2, ORACLE, MYSQL, H2, DERBY, HIVE, SPLICE, SQLSERVER
	}

	/**
	 * Null means the mode is undecided. setModeDcbDB can force it, or reset it to null so the
	 * property is read again.
	 */
	private static Boolean modeDcbDB = null;

	private static DBMS dbms = DBMS.UNKNOWN;

	public static DBMS getDbms() {
		return dbms;
	}

	private static String dcbTableNameExt = "";

	/**
	 * The opening quote makes the table name a quoted identifier; setupDCBDB closes it after the
	 * suffix. For example, suffix _T1 gives CREATE TABLE "DCBDB_T1"( DSNAME ...
	 */
	public static final String dcbCreateTableHeader = "CREATE TABLE \"DCBDB";

	public static final String dcbCreateCols = "( DSNAME VARCHAR(150 ) NOT NULL PRIMARY KEY, "
			+ "LRECL VARCHAR(6 ), " + "DSORG VARCHAR(5 ), "
			+ "ORIENTATION VARCHAR(50 ), " + "PROTOTYPE VARCHAR(6 ), "
			+ "RECFM VARCHAR(5 ), " + "RECMIN VARCHAR(6 ), "
			+ "RECAVG VARCHAR(6 ), " + "CHARSET VARCHAR(50 ), "
			+ "BLKSIZE VARCHAR(7 ), " + "GDG_LIMIT VARCHAR(7 ), "
			+ "KEYLEN VARCHAR(7 ), " + "KEYOFF VARCHAR(7 ), "
			+ "ALTKEYOFFS VARCHAR(7 ), " + "ALTKEYLENS VARCHAR(7 ), "
			+ "ALTKEYDUPS VARCHAR(7 )," + " ALTKEYGROUPS VARCHAR(20 ),"
			+ " LABEL VARCHAR(20 ), " + "EXPDT VARCHAR(26 ), "
			+ "REUSE VARCHAR(20 ), " + "RELATE VARCHAR(150 ), "
			+ "ASSOCIATES VARCHAR(150 ), " + "PATH VARCHAR(150 ), "
			+ "UPDATE_USER VARCHAR(50 ), " + "UPDATE_TS DATETIME )";

	/**
	 * Same columns as dcbCreateCols, except UPDATE_TS is TIMESTAMP instead of DATETIME.
	 */
	public static final String dcbCreatePGCols = "( DSNAME VARCHAR(150 ) NOT NULL PRIMARY KEY, "
			+ "LRECL VARCHAR(6 ), " + "DSORG VARCHAR(5 ), "
			+ "ORIENTATION VARCHAR(50 ), " + "PROTOTYPE VARCHAR(6 ), "
			+ "RECFM VARCHAR(5 ), " + "RECMIN VARCHAR(6 ), "
			+ "RECAVG VARCHAR(6 ), " + "CHARSET VARCHAR(50 ), "
			+ "BLKSIZE VARCHAR(7 ), " + "GDG_LIMIT VARCHAR(7 ), "
			+ "KEYLEN VARCHAR(7 ), " + "KEYOFF VARCHAR(7 ), "
			+ "ALTKEYOFFS VARCHAR(7 ), " + "ALTKEYLENS VARCHAR(7 ), "
			+ "ALTKEYDUPS VARCHAR(7 )," + " ALTKEYGROUPS VARCHAR(20 ),"
			+ " LABEL VARCHAR(20 ), " + "EXPDT VARCHAR(26 ), "
			+ "REUSE VARCHAR(20 ), " + "RELATE VARCHAR(150 ), "
			+ "ASSOCIATES VARCHAR(150 ), " + "PATH VARCHAR(150 ), "
			+ "UPDATE_USER VARCHAR(50 ), " + "UPDATE_TS TIMESTAMP )";

	/**
	 * Each overload passes its arguments unchanged to DCBDB in database mode and to DCB otherwise.
	 */
	public static DCB getInstance() {
		if (isModeDcbDB())
			return new DCBDB();

		return new DCB();
	}

	public static DCB getInstance(DCB cpy) {
		if (isModeDcbDB())
			return new DCBDB(cpy);

		return new DCB(cpy);
	}

	public static DCB getInstance(String dsn, String dsnPath) {
		if (isModeDcbDB())
			return new DCBDB(dsn, dsnPath);

		return new DCB(dsn, dsnPath);
	}

	public static DCB getInstance(String dsn, String dsnPath, boolean forUpdate) {
		if (isModeDcbDB())
			return new DCBDB(dsn, dsnPath, forUpdate);

		return new DCB(dsn, dsnPath, forUpdate);
	}

	public static Boolean isModeDcbDB() {
		// Locking the class keeps two threads from deciding the mode or creating the table at the
		// same time.
		synchronized (DCBFactory.class) {
			if (modeDcbDB == null) {
				// Only "true" or "yes", in any case, enable the mode; a missing property or any
				// other value disables it.
				if ("true".equalsIgnoreCase(System
						.getProperty("dcb.mode.db"))
						|| "yes".equalsIgnoreCase(System
								.getProperty("dcb.mode.db")))
					setModeDcbDB(true);
				else
					setModeDcbDB(false);
			}
			// This runs on every call while the mode is on, so each getInstance opens a connection
			// and rechecks the table.
			if (modeDcbDB)
				setupDCBDB();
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

	/**
	 * Connection and SQL failures are printed to standard error and swallowed, leaving the mode
	 * on. Only a driver class that cannot be loaded is raised, as IllegalArgumentException.
	 */
	public static void setupDCBDB() {
		Connection connection = null;
		Statement stmt = null;
		String sql = null;
		String url = System.getProperty("dcb.db.url");
		String user = System.getProperty("dcb.db.user");
		String pass = System.getProperty("dcb.db.pass");
		String driver = System.getProperty("dcb.db.driver");

		String tableExt = System.getProperty("dcb.db.table");

		if (System.getProperty("dcb.db.url").toLowerCase()
				.contains("postgresql")) {
			dbms = DBMS.POSTGRESQL;
		}

		try {
			if (driver != null)
				Class.forName(driver);
			connection = DriverManager.getConnection(url, user, pass);

			if (connection != null) {
				// The suffix is set before the lookup, so the existence check and CREATE TABLE use
				// the same name.
				if (tableExt != null)
					setDcbTableNameExt(tableExt);

				DatabaseMetaData dbmd = connection.getMetaData();
				// The lookup covers only plain tables in the connection's current schema; no row
				// means the table is created.
				ResultSet mdrs = dbmd.getTables(null,
						connection.getSchema(), "DCBDB" + dcbTableNameExt,
						new String[] { "TABLE" });

				// Create the DCB table when it does not exist yet
				if (!mdrs.next()) {
					sql = dcbCreateTableHeader + dcbTableNameExt + "\"" + dcbCreateCols;
					if (dbms == DBMS.POSTGRESQL)
						sql = dcbCreateTableHeader + dcbTableNameExt + "\"" + dcbCreatePGCols;

					stmt = connection.createStatement();
					stmt.executeUpdate(sql);
				}
			} else {
				System.err
						.println("Connection Failed! Check output console");
				System.err.println("Conn Info : Url[" + url + "] User[" + user
						+ "] pass[****] driver[" + driver
						+ "] Table Ext[" + tableExt);
			}

		} catch (SQLException e) {
			System.err.println("DCBFactory->setupDCBDB()" + e.getMessage());
			System.err.println("Conn Info : Url[" + url + "] User[" + user
					+ "] pass[****] driver[" + driver + "] Table Ext["
					+ tableExt);
		} catch (ClassNotFoundException e) {
			System.err.println("DCBFactory->setupDCBDB()" + e.getMessage());
			throw new IllegalArgumentException("The jdbc driver "
					+ e.getMessage() + " could not be found");
		} finally {
			// Statement and connection are closed even after an exception, and errors while
			// closing are ignored.
			try {
				if (stmt != null)
					stmt.close();
				if (connection != null)
					connection.close();
			} catch (SQLException e) {
			}
		}
	}
}
