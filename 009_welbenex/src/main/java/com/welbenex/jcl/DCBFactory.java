/*
 * Picks between the DCB and DCBDB implementations and, in database mode, makes sure the backing
 * table exists. Every getInstance overload asks isModeDcbDB. On the first call, isModeDcbDB reads
 * the system property dcb.mode.db and caches the answer in a static flag. When the answer is true,
 * it also connects through JDBC using the dcb.db.* properties and creates the DCBDB table if it is
 * missing. Calling setModeDcbDB with a non-null value beforehand skips both the property check and
 * the table setup.
 */
package com.welbenex.jcl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DCBFactory {
	/**
	 * Null means undecided, so the next isModeDcbDB call reads the property.
	 */
	private static Boolean modeDcbDB = null;
	private static final String dcbCreateTableHeader = "CREATE TABLE DCBDB";

	/**
	 * Suffix for the table name, taken from dcb.db.table during setup; for example, "_T" gives
	 * DCBDB_T, and empty gives plain DCBDB.
	 */
	private static String dcbTableNameExt = "";

	/**
	 * DSNAME is the primary key, so the table holds one row per dataset name.
	 */
	private static final String dcbCreateCols =
			"( DSNAME VARCHAR(50 ) NOT NULL PRIMARY KEY," +
					" LRECL VARCHAR(6 )," +
					" DSORG VARCHAR(5 )," +
					" ORIENTATION VARCHAR(50 )," +
					" PROTOTYPE VARCHAR(6 )," +
					" RECFM VARCHAR(5 )," +
					" RECMIN VARCHAR(6 )," +
					" RECAVG VARCHAR(6 )," +
					" CHARSET VARCHAR(50 )," +
					" BLKSIZE VARCHAR(7 )," +
					" LIMIT VARCHAR(7 )," +
					" KEYLEN VARCHAR(7 )," +
					" KEYOFF VARCHAR(7 )," +
					" ALTKEYOFFS VARCHAR(7 )," +
					" ALTKEYLENS VARCHAR(7 )," +
					" ALTKEYDUPS VARCHAR(7 )," +
					" ALTKEYGROUPS VARCHAR(20 )," +
					" LABEL VARCHAR(20 )," +
					" EXPDT VARCHAR(26 )," +
					" REUSE VARCHAR(20 )," +
					" RELATE VARCHAR(50 )," +
					" ASSOCIATES VARCHAR(50 )," +
					" PATH VARCHAR(50 )," +
					" UPDATE_USER VARCHAR(50 )," +
					" UPDATE_TS TIMESTAMP )";

	public static DCB getInstance() {
		DCB dcb;
		if (isModeDcbDB())
			dcb = new DCBDB();
		else
			dcb = new DCB();
		return dcb;
	}

	public static DCB getInstance(DCB cpy) {
		DCB dcb;
		if (isModeDcbDB())
			dcb = new DCBDB(cpy);
		else
			dcb = new DCB(cpy);
		return dcb;
	}

	public static DCB getInstance(String dsn, String dsnPath) {
		DCB dcb;
		if (isModeDcbDB())
			dcb = new DCBDB(dsn, dsnPath);
		else
			dcb = new DCB(dsn, dsnPath);

		return dcb;
	}

	public static DCB getInstance(String dsn, String dsnPath, boolean forUpdate) {
		DCB dcb;
		if (isModeDcbDB())
			dcb = new DCBDB(dsn, dsnPath, forUpdate);
		else
			dcb = new DCB(dsn, dsnPath, forUpdate);

		return dcb;
	}

	public static Boolean isModeDcbDB() {
		// The lock lets only one thread at a time evaluate the flag, so setup does not run twice
		// for the same undecided flag.
		synchronized (DCBFactory.class) {
			if (modeDcbDB == null) {
				if ("true".equalsIgnoreCase(System.getProperty("dcb.mode.db"))) {
					// The flag is set before setup runs, so setup errors, which are only printed,
					// still leave database mode on with no retry.
					setModeDcbDB(Boolean.valueOf(true));
					setupDCBDB();
				} else {
					setModeDcbDB(Boolean.valueOf(false));
				}
			}
			return modeDcbDB;
		}
	}

	/**
	 * Passing null makes the next isModeDcbDB call read the property and run setup again.
	 */
	public static void setModeDcbDB(Boolean modeDcbDB) {
		DCBFactory.modeDcbDB = modeDcbDB;
	}

	public static String getDcbTableNameExt() {
		return dcbTableNameExt;
	}

	public static void setDcbTableNameExt(String dcbTableNameExt) {
		DCBFactory.dcbTableNameExt = dcbTableNameExt;
	}

	private static void setupDCBDB() {
		String url = System.getProperty("dcb.db.url");
		String user = System.getProperty("dcb.db.user");
		String pass = System.getProperty("dcb.db.pass");
		String driver = System.getProperty("dcb.db.driver");
		String tableExt = System.getProperty("dcb.db.table");
		Connection connection = null;
		Statement stmt = null;
		try {
			if (null != driver) {
				Class.forName(driver);
			}
			connection = DriverManager.getConnection(url, user, pass);
			if (connection != null) {
				if (null != tableExt){
					DCBFactory.setDcbTableNameExt(tableExt);
				}
				DatabaseMetaData dbmd = connection.getMetaData();
				// The table name is a JDBC search pattern, so an underscore in the suffix matches
				// any single character.
				ResultSet mdrs = dbmd.getTables(null, connection.getSchema(), "DCBDB" + dcbTableNameExt, new String[]{"TABLE"});
				boolean exists = false;
				if (mdrs.next()) {
					exists = true;
				}
				if (!exists) {
					// For example, suffix "_T" yields "CREATE TABLE DCBDB_T( DSNAME ...".
					String sql = dcbCreateTableHeader + dcbTableNameExt + dcbCreateCols;
					stmt = connection.createStatement();
					stmt.executeUpdate(sql);
				}

			} else {
				System.err.println("Connection Failed! Check output console");
			}
		} catch (SQLException e) {
			System.err.println("DCBFactory->setupDCBDB()" + e.getMessage());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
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
