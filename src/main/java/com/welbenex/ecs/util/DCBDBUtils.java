/*
 * Imports dataset attribute records from properties files named ".dcb" into a table named DCBDB
 * plus an optional suffix, creating that table when it is missing. Each key has the form
 * prefix-attribute; the keys are sorted so that all keys of one prefix sit together. Each prefix
 * becomes one record of name=value pairs joined by character 28, and each record is split back
 * into a map and bound to a 25-column INSERT. The command-line path runs main, then createDCBDB,
 * then a recursive directory walk that calls importAnyDCBFile with a fresh connection for each
 * .dcb file found. Connection settings reach createDCBDB through dcb.db.* system properties. The
 * static table suffix it may set is read by every INSERT, so createDCBDB must run before importing
 * for a suffix to apply.
 */
package com.welbenex.ecs.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class DCBDBUtils {

	/**
	 * Opens the quoted table name; the suffix and the closing quote are appended when the CREATE
	 * statement is assembled, so the quotes keep the exact case of "DCBDB" plus suffix.
	 */
	private static final String dcbCreateTableHeader = "CREATE TABLE \"DCBDB";
	/**
	 * Suffix shared by CREATE, the metadata lookup and all INSERTs; it is empty by default, so the
	 * table is plain DCBDB until createDCBDB finds a dcb.db.table property or the setter is
	 * called.
	 */
	private static String dcbTableNameExt = "";
	/**
	 * Default DDL column list with UPDATE_TS as DATETIME; its twenty-five columns match the
	 * twenty-five INSERT placeholders in order. DSNAME is the primary key, so inserting a dataset
	 * name already present raises an SQLException in the importers.
	 */
	private static final String dcbCreateCols = 
				 "( DSNAME VARCHAR(150 ) NOT NULL PRIMARY KEY, LRECL VARCHAR(6 ), DSORG VARCHAR(5 ), ORIENTATION VARCHAR(50 ), PROTOTYPE VARCHAR(6 ), RECFM VARCHAR(5 ), RECMIN VARCHAR(6 ), RECAVG VARCHAR(6 ), CHARSET VARCHAR(50 ), BLKSIZE VARCHAR(7 ), GDG_LIMIT VARCHAR(7 ), KEYLEN VARCHAR(7 ), KEYOFF VARCHAR(7 ), ALTKEYOFFS VARCHAR(7 ), ALTKEYLENS VARCHAR(7 ), ALTKEYDUPS VARCHAR(7 ), ALTKEYGROUPS VARCHAR(20 ), LABEL VARCHAR(20 ), EXPDT VARCHAR(26 ), REUSE VARCHAR(20 ), RELATE VARCHAR(150 ), ASSOCIATES VARCHAR(150 ), PATH VARCHAR(150 ), UPDATE_USER VARCHAR(50 ), UPDATE_TS DATETIME )";
	
	public static void main(String[] argv) {
		
		// Needs URL, user, password and at least one directory; with fewer arguments it prints
		// usage and returns without touching the database.
		if (argv.length < 4) {
			printUsage();
			return;
		}
		
		String url = argv[0];
		String user = argv[1];
		String pass = argv[2];

		List<String> datadirsList = new ArrayList<String>();
		// Every argument from the fourth on is a separate directory root, e.g. "url u p /a /b"
		// gives roots /a and /b.
		for (int i=3;i<argv.length; i++) {
			datadirsList.add(argv[i]);
		}
		String[] datadirs = datadirsList.toArray(new String[0]);
		
		// This overload creates the table first, then walks the roots.
		int rowsImported = importAllDCBFiles(url, user, pass, datadirs);
		System.out.println("Rows imported into DCBDB table: " + rowsImported);
	}
	
	public static void printUsage() {
		System.out.println("usage DCBDBUtils url user password datalib[,datalib]*");
		System.out.println("  url          : String DB connection URL");
		System.out.println("  user         : String DB user ID");
		System.out.println("  pass         : String DB user password");
		System.out.println("  datalib1     : String full path to datalib1 containing .dcb files");
		System.out.println("  [,datalib(n)]: String full path to datalib(n) containing .dcb files");
		System.out.println();
		System.out.println("examples:");
		System.out.println("java DCBDBUtils jdbc:db2://localhost:50000/SAMPLE:currentSchema=TEST; myuserID myPassword C:/path1");
		System.out.println();
		System.out.println("java DCBDBUtils jdbc:db2://localhost:50000/SAMPLE:currentSchema=TEST; myuserID myPassword C:/path1 C:/path2 C:/path3 C:/path4");
	}

	/**
	 * Opens a connection from the URL and delegates; a failed connection is reported as -1 instead
	 * of a row count.
	 */
	public static int importDCBFile(String dcbfile, String url, String user, String pass) {
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(url, user, pass);
		}
		catch (SQLException e) {
			System.err.println("Connection Failed! Check output console");
			e.printStackTrace();
			return -1;
		}
		
		if (connection != null) {
			return importDCBFile(dcbfile, connection);
		}
		System.err.println("Failed to make connection!");
		return -1;
	}

	/**
	 * Groups the keys by the text before the first '-' and inserts one row per group; returns the
	 * rows inserted, 0 when the file can't be read, or -1 for a null connection.
	 */
	public static int importDCBFile(String dcbfile, Connection connection) {
		
		int rowsImported = 0;

		int idx = -1;
		List<String> importList = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		Properties props = new Properties();
		try
		{
			props.load(new FileInputStream(dcbfile));
			// Sorting puts all keys that share a prefix next to each other, because strings
			// starting with "P-" are contiguous in lexicographic order; the grouping below relies
			// on this to emit one record per prefix.
			Map<String, String> sortedMap = new TreeMap<String, String>((Map) props);
			String keyStack = null;
			for(String propKey : sortedMap.keySet()) {
				// Example: key "MY.DS-lrecl" with value "80" gives prefix "MY.DS" and attribute
				// "lrecl", appended as "lrecl=80".
				idx = propKey.indexOf('-');
				// Keys with no '-' have no prefix and are skipped, so they add no attribute to any
				// record.
				if (idx == -1) {
					System.err.println("Bad property key detected: " + propKey + " skipping to next key");
					continue;
				}

				final String keyPrefix = propKey.substring(0, idx);
				// The first valid key starts the first record with a synthetic dsname pair that
				// carries the prefix.
				if (keyStack == null) {
					keyStack = keyPrefix;
					// Character 28 ends every pair, and the later split on \x1C depends on it to
					// separate the pairs again.
					sb.append("dsname="); sb.append(keyStack); sb.append((char)28);
					sb.append(propKey.substring(idx+1)); sb.append("="); sb.append(sortedMap.get(propKey)); sb.append((char)28);
				} else {
					if (keyStack.equals(keyPrefix)) {
						sb.append(propKey.substring(idx+1)); sb.append("="); sb.append(sortedMap.get(propKey)); sb.append((char)28);
					} else {
						// A new prefix closes the current record and starts another.
						importList.add(sb.toString());
						sb = new StringBuilder();
						keyStack = keyPrefix;
						sb.append("dsname="); sb.append(keyStack); sb.append((char)28);
						sb.append(propKey.substring(idx+1)); sb.append("="); sb.append(sortedMap.get(propKey)); sb.append((char)28);
					}
				}
			}
			// Flushes the last record; when there are no valid keys the builder is empty, the list
			// stays empty and nothing is inserted.
			if (sb.length() > 0) {
				importList.add(sb.toString());
			}

			// This check comes only after parsing, so a null connection still reads the whole file
			// before returning -1.
			if (connection == null) {
				System.err.println("Failed to make connection!");
				return -1;
			}
			
			PreparedStatement ps = null;
			try {
				// The suffix is read at this point, so it must already be set by createDCBDB or
				// the setter.
				String sql = "INSERT INTO \"DCBDB" + getDcbTableNameExt() + "\" " + 
						"(DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS) "
						+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				ps = connection.prepareStatement(sql);
				
				for (Iterator<String> i = importList.iterator(); i.hasNext(); ) {
					String valStr = i.next();
					// Each record ends with a separator, and String.split drops the trailing empty
					// string, so parts holds only name=value pairs.
					String[] parts = valStr.split("\\x1C");
					Map<String, String> colvalMap = new HashMap<String, String>();
					for (int j=0; j < parts.length; j++) {
						// The value is everything after the first '=', so a later '=' is kept.
						// A pair with an empty value gives an empty string.
						String[] sparts = parts[j].split("=", 2);
						colvalMap.put(sparts[0], sparts[1]);
					}
					// Attribute names map to columns in INSERT order, with orient, proto and limit
					// feeding ORIENTATION, PROTOTYPE and GDG_LIMIT; an absent attribute yields
					// null from the map. A key whose attribute part is "dsname" replaces the
					// derived name, because it is put after the synthetic pair.
					ps.setString(1,  colvalMap.get("dsname"));
					ps.setString(2,  colvalMap.get("lrecl"));
					ps.setString(3,  colvalMap.get("dsorg"));
					ps.setString(4,  colvalMap.get("orient"));
					ps.setString(5,  colvalMap.get("proto"));
					ps.setString(6,  colvalMap.get("recfm"));
					ps.setString(7,  colvalMap.get("recmin"));
					ps.setString(8,  colvalMap.get("recavg"));
					ps.setString(9,  colvalMap.get("charset"));
					ps.setString(10, colvalMap.get("blksize"));
					ps.setString(11, colvalMap.get("limit"));
					ps.setString(12, colvalMap.get("keylen"));
					ps.setString(13, colvalMap.get("keyoff"));
					ps.setString(14, colvalMap.get("altkeyoffs"));
					ps.setString(15, colvalMap.get("altkeylens"));
					ps.setString(16, colvalMap.get("altkeydups"));
					ps.setString(17, colvalMap.get("altkeygroups"));
					ps.setString(18, colvalMap.get("label"));
					ps.setString(19, colvalMap.get("expdt"));
					ps.setString(20, colvalMap.get("reuse"));
					ps.setString(21, colvalMap.get("relate"));
					ps.setString(22, colvalMap.get("associates"));
					ps.setString(23, colvalMap.get("path"));
					// Every row is stamped with the fixed user "DcbUtils" and the local time at
					// which it is bound.
					ps.setString(24, "DcbUtils"); // updateUser
					ps.setTimestamp(25, Timestamp.valueOf(LocalDateTime.now())); //updateTs
					// executeUpdate returns the rows affected, normally one per INSERT, which are
					// summed into the result.
					rowsImported += ps.executeUpdate();
				}
				ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		catch (IOException e1)
		{
			// Loading fails before any insert, so an unreadable file returns 0.
			e1.printStackTrace();
		}
		return rowsImported;
	}


	/**
	 * Same connection wrapper as for importDCBFile, delegating to the GDG variant and returning -1
	 * when connecting fails.
	 */
	public static int importGDGDCBFile(String dcbfile, String url, String user, String pass) {
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(url, user, pass);
		}
		catch (SQLException e) {
			System.err.println("Connection Failed! Check output console");
			e.printStackTrace();
			return -1;
		}
		
		if (connection != null) {
			return importGDGDCBFile(dcbfile, connection);
		}
		System.err.println("Failed to make connection!");
		return -1;
	}

	/**
	 * Will Fix gdg datasets names such that they include the base name
	 * e.g. GDG.MYBANK.PROD.ENTR.DB
	 */
	public static int importGDGDCBFile(String dcbfile, Connection connection) {
		
		int rowsImported = 0;

		int idx = -1;
		File gdgDCB = new File(dcbfile);
		// The default base is the name of the directory holding the file, e.g. a path ending
		// "MY.GDG/.dcb" gives "MY.GDG".
		String gdgBase = gdgDCB.getParentFile().getName();
		List<String> importList = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		Properties props = new Properties();
		try	{
			props.load(new FileInputStream(dcbfile));
			Map<String, String> sortedMap = new TreeMap<String, String>((Map) props);
			
			// When the base has no GDG dsorg under its exact name, the first key in sorted order
			// that ends "-dsorg" and holds GDG in any case supplies the base; with no such key the
			// directory name remains.
			if (!"GDG".equalsIgnoreCase(sortedMap.get(gdgBase+"-dsorg"))) {
				for(String propKey : sortedMap.keySet()) {
					if (propKey.endsWith("-dsorg") && 
							("GDG".equalsIgnoreCase(sortedMap.get(propKey)))) {
						// replaceAll strips every "-dsorg" occurrence, leaving the prefix.
						gdgBase = propKey.replaceAll("-dsorg", "");
						break;
					}
				}
			}
			
			String keyStack = null;
			for(String propKey : sortedMap.keySet()) {
				idx = propKey.indexOf('-');
				if (idx == -1) {
					System.err.println("Bad property key detected: " + propKey + " skipping to next key");
					continue;
				}

				final String keyPrefix = propKey.substring(0, idx);
				if (keyStack == null) {
					keyStack = keyPrefix;
					sb.append("dsname=");
					// Only the base group keeps its bare prefix; any other group is qualified,
					// e.g. base "MY.GDG" and prefix "G0001V00" give "MY.GDG.G0001V00". The base is
					// never null here, so groups are qualified even when no GDG key exists.
					if (keyStack.equals(gdgBase)) {
						sb.append(keyStack); 
					} else {
						sb.append(gdgBase + "." + keyStack);
					}
					sb.append((char)28);
					sb.append(propKey.substring(idx+1)); sb.append("="); sb.append(sortedMap.get(propKey)); sb.append((char)28);
				} else {
					if (keyStack.equals(keyPrefix)) {
						sb.append(propKey.substring(idx+1)); sb.append("="); sb.append(sortedMap.get(propKey)); sb.append((char)28);
					} else {
						importList.add(sb.toString());
						sb = new StringBuilder();
						keyStack = keyPrefix;
						sb.append("dsname=");
						if (keyStack.equals(gdgBase)) {
							sb.append(keyStack); 
						} else {
							sb.append(gdgBase + "." + keyStack);
						}
						sb.append((char)28);
						sb.append(propKey.substring(idx+1)); sb.append("="); sb.append(sortedMap.get(propKey)); sb.append((char)28);
					}
				}
			}
			if (sb.length() > 0) {
				importList.add(sb.toString());
			}

			if (connection == null) {
				System.err.println("Failed to make connection!");
				return -1;
			}
			
			PreparedStatement ps = null;
			try {
				String sql = "INSERT INTO \"DCBDB" + getDcbTableNameExt() + "\" " + 
						"(DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS) "
						+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				ps = connection.prepareStatement(sql);
				
				for (Iterator<String> i = importList.iterator(); i.hasNext(); ) {
					String valStr = i.next();
					// Parsing and binding match importDCBFile, and again the first SQLException
					// ends the loop.
					String[] parts = valStr.split("\\x1C");
					Map<String, String> colvalMap = new HashMap<String, String>();
					for (int j=0; j < parts.length; j++) {
						String[] sparts = parts[j].split("=", 2);
						colvalMap.put(sparts[0], sparts[1]);
					}
					ps.setString(1,  colvalMap.get("dsname"));
					ps.setString(2,  colvalMap.get("lrecl"));
					ps.setString(3,  colvalMap.get("dsorg"));
					ps.setString(4,  colvalMap.get("orient"));
					ps.setString(5,  colvalMap.get("proto"));
					ps.setString(6,  colvalMap.get("recfm"));
					ps.setString(7,  colvalMap.get("recmin"));
					ps.setString(8,  colvalMap.get("recavg"));
					ps.setString(9,  colvalMap.get("charset"));
					ps.setString(10, colvalMap.get("blksize"));
					ps.setString(11, colvalMap.get("limit"));
					ps.setString(12, colvalMap.get("keylen"));
					ps.setString(13, colvalMap.get("keyoff"));
					ps.setString(14, colvalMap.get("altkeyoffs"));
					ps.setString(15, colvalMap.get("altkeylens"));
					ps.setString(16, colvalMap.get("altkeydups"));
					ps.setString(17, colvalMap.get("altkeygroups"));
					ps.setString(18, colvalMap.get("label"));
					ps.setString(19, colvalMap.get("expdt"));
					ps.setString(20, colvalMap.get("reuse"));
					ps.setString(21, colvalMap.get("relate"));
					ps.setString(22, colvalMap.get("associates"));
					ps.setString(23, colvalMap.get("path"));
					ps.setString(24, "DcbUtils"); // updateUser
					ps.setTimestamp(25, Timestamp.valueOf(LocalDateTime.now()));
					rowsImported += ps.executeUpdate();
				}
				ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		return rowsImported;
	}
	
	/**
	 * Will Fix gdg or po datasets names such that they include the base name
	 * e.g. GDG.MYBANK.PROD.ENTR.DB
	 */
	public static int importAnyDCBFile(String dcbfile, String url, String user, String pass) {
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(url, user, pass);
		}
		catch (SQLException e) {
			System.err.println("Connection Failed! Check output console");
			e.printStackTrace();
			return -1;
		}
		
		if (connection != null) {
			// This wrapper closes its connection in finally, after the import returns or throws;
			// close errors are ignored.
			try {
				return importAnyDCBFile(dcbfile, connection);
			} finally {
				try { connection.close(); } catch (SQLException e) {}
			}
		}
		System.err.println("Failed to make connection!");
		return -1;
	}

	/**
	 * Will Fix gdg or po datasets names such that they include the base name
	 * e.g. GDG.MYBANK.PROD.ENTR.DB
	 */
	public static int importAnyDCBFile(String dcbfile, Connection connection) {
		
		int rowsImported = 0;

		int idx = -1;
		File gdgDCB = new File(dcbfile);
		File gdgDCBPath = gdgDCB.getParentFile();
		// A bare file name has no parent, which leaves base and path null; the PS check below then
		// never matches, since equalsIgnoreCase(null) is false, so the directory is not listed.
		String gdgBase = gdgDCBPath != null ? gdgDCBPath.getName() : null;
		String gdgPath = gdgDCBPath != null ? gdgDCBPath.getAbsolutePath() : null;
		System.out.println();
		System.out.println("dcb Path=" + gdgPath);
		// Set for a PO base as well as a GDG base; it only decides whether the base is cleared
		// below.
		boolean isGDG = false;

		List<String> importList = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		Properties props = new Properties();
		try	{
			props.load(new FileInputStream(dcbfile));
			final Map<String, String> sortedMap = new TreeMap<String, String>((Map) props);

			// checking for a sub datasets where the dsorg was applied with PS but actually is a PO or GDG
			for(String propKey : sortedMap.keySet()) {
				if (propKey.endsWith("-dsorg")) {
                    final String propKeyPrefix = propKey.replaceAll("-dsorg", "");
				    // Only the group named like the directory, compared ignoring case, and
				    // recorded as PS is reconsidered.
				    if ("PS".equalsIgnoreCase(sortedMap.get(propKey)) && propKeyPrefix.equalsIgnoreCase(gdgBase)) {

						// The filter rejects only an entry named exactly ".dcb", because matches
						// tests the whole name; subdirectories and all other files are kept.
						String[] fileNames = gdgDCBPath.list(new FilenameFilter() {

							@Override
							public boolean accept(File dir, String name) {
								return !(name.matches("\\.dcb"));
							}});
						// only the first member name decides between GDG and PO
						for (String f : fileNames) {
							// A first entry such as "G0001V00" marks the group GDG and any other
							// first entry marks it PO; a directory holding only the .dcb file
							// leaves the group PS.
							if (f.matches("G[0-9]{4}V00")) {
								// Replacing the value of a key already in the TreeMap is not a
								// structural change, so the keySet iteration continues; adding a
								// new key inside this loop would break it.
								sortedMap.put(propKey, "GDG");	
							} else {
								sortedMap.put(propKey, "PO");
							}
							break;
						}
					}
				}
			}

			// This lookup uses the exact case of the directory name, unlike the ignore-case test
			// above, so a prefix differing only in case is left to the scan below, which takes the
			// first GDG or PO key in sorted order.
			if ("GDG".equalsIgnoreCase(sortedMap.get(gdgBase+"-dsorg")) 
			 || "PO".equalsIgnoreCase(sortedMap.get(gdgBase+"-dsorg"))) {
				isGDG = true;
			
			} else {
				for(String propKey : sortedMap.keySet()) {
					if (propKey.endsWith("-dsorg") && 
							("GDG".equalsIgnoreCase(sortedMap.get(propKey)) 
						||   "PO".equalsIgnoreCase(sortedMap.get(propKey)))) {
						gdgBase = propKey.replaceAll("-dsorg", "");
						isGDG = true;
						break;
					}
				}
				// With no GDG or PO key the base is cleared, so every record keeps its own prefix
				// as dsname.
				if (!isGDG) {
					gdgBase = null;
				}
			}
			String keyStack = null;
			for(String propKey : sortedMap.keySet()) {
				idx = propKey.indexOf('-');
				if (idx == -1) {
					System.err.println("Bad property key detected: " + propKey + " skipping to next key");
					continue;
				}

				final String keyPrefix = propKey.substring(0, idx);
				if (keyStack == null) {
					keyStack = keyPrefix;
					sb.append("dsname=");
					if (gdgBase == null) { // not GDG or PO, ignore dcbfile name
						sb.append(keyStack);
					} else {
						// The base group keeps its bare name; every other group becomes
						// base.prefix, as in importGDGDCBFile.
						if (keyStack.equals(gdgBase)) {
							sb.append(keyStack); 
						} else {
							sb.append(gdgBase + "." + keyStack);
						}
					}
					sb.append((char)28);
					sb.append(propKey.substring(idx+1)); sb.append("="); sb.append(sortedMap.get(propKey)); sb.append((char)28);
				} else {
					if (keyStack.equals(keyPrefix)) {
						sb.append(propKey.substring(idx+1)); sb.append("="); sb.append(sortedMap.get(propKey)); sb.append((char)28);
					} else {
						importList.add(sb.toString());
						sb = new StringBuilder();
						keyStack = keyPrefix;
						sb.append("dsname=");
						if (gdgBase == null) { // not GDG or PO, ignore dcbfile name
							sb.append(keyStack);
						} else {
							if (keyStack.equals(gdgBase)) {
								sb.append(keyStack); 
							} else {
								sb.append(gdgBase + "." + keyStack);
							}
						}
						sb.append((char)28);
						sb.append(propKey.substring(idx+1)); sb.append("="); sb.append(sortedMap.get(propKey)); sb.append((char)28);
					}
				}
			}
			if (sb.length() > 0) {
				importList.add(sb.toString());
			}

			if (connection == null) {
				System.err.println("Failed to make connection!");
				return -1;
			}
			
			// Holds the record being inserted so the log line below can print its values.
			Map<String, String> lastColvalMap = null;
			String sql = null;
			PreparedStatement ps = null;
			// Built once; the suffix is read here, so it must be set before this method runs.
			sql = "INSERT INTO \"DCBDB" + getDcbTableNameExt() + "\" " + 
					"(DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			
			for (Iterator<String> i = importList.iterator(); i.hasNext(); ) {
				String valStr = i.next();
				String[] parts = valStr.split("\\x1C");
				
				Map<String, String> colvalMap = new HashMap<String, String>();
				for (int j=0; j < parts.length; j++) {
					final String[] sparts = parts[j].split("=", 2);
					colvalMap.put(sparts[0], sparts[1]);
				}
				lastColvalMap = colvalMap;
				
				// Errors are caught per record, so a failing row, such as a duplicate DSNAME, is
				// printed and the loop moves on to the next record.
				try {
                    // The statement is prepared lazily on the first record, so when there are no
                    // records none is ever prepared.
                    if (ps != null) {
                        if (ps.isClosed()) {
                            connection.prepareStatement(sql);
                        }
                    } else {
                        ps = connection.prepareStatement(sql);
                    }
                    
					ps.setString(1,  colvalMap.get("dsname"));
					ps.setString(2,  colvalMap.get("lrecl"));
					ps.setString(3,  colvalMap.get("dsorg"));
					ps.setString(4,  colvalMap.get("orient"));
					ps.setString(5,  colvalMap.get("proto"));
					ps.setString(6,  colvalMap.get("recfm"));
					ps.setString(7,  colvalMap.get("recmin"));
					ps.setString(8,  colvalMap.get("recavg"));
					ps.setString(9,  colvalMap.get("charset"));
					ps.setString(10, colvalMap.get("blksize"));
					ps.setString(11, colvalMap.get("limit"));
					ps.setString(12, colvalMap.get("keylen"));
					ps.setString(13, colvalMap.get("keyoff"));
					ps.setString(14, colvalMap.get("altkeyoffs"));
					ps.setString(15, colvalMap.get("altkeylens"));
					ps.setString(16, colvalMap.get("altkeydups"));
					ps.setString(17, colvalMap.get("altkeygroups"));
					ps.setString(18, colvalMap.get("label"));
					ps.setString(19, colvalMap.get("expdt"));
					ps.setString(20, colvalMap.get("reuse"));
					ps.setString(21, colvalMap.get("relate"));
					ps.setString(22, colvalMap.get("associates"));
					ps.setString(23, colvalMap.get("path"));
					ps.setString(24, "DcbUtils"); // updateUser
					ps.setTimestamp(25, Timestamp.valueOf(LocalDateTime.now()));
					// Logs a readable form of the INSERT by turning each '?' into %s and filling
					// in the same values, with absent ones printed as "null"; the database still
					// receives the bound parameters, not this text.
					System.out.println();
					System.out.println(String.format(sql.replaceAll("\\?", "%s"), 
							lastColvalMap.get("dsname")
						,	lastColvalMap.get("lrecl")
						,	lastColvalMap.get("dsorg")
						,	lastColvalMap.get("orient")
						,	lastColvalMap.get("proto")
						,	lastColvalMap.get("recfm")
						,	lastColvalMap.get("recmin")
						,	lastColvalMap.get("recavg")
						,	lastColvalMap.get("charset")
						,	lastColvalMap.get("blksize")
						,	lastColvalMap.get("limit")
						,	lastColvalMap.get("keylen")
						,	lastColvalMap.get("keyoff")
						,	lastColvalMap.get("altkeyoffs")
						,	lastColvalMap.get("altkeylens")
						,	lastColvalMap.get("altkeydups")
						,	lastColvalMap.get("altkeygroups")
						,	lastColvalMap.get("label")
						,	lastColvalMap.get("expdt")
						,	lastColvalMap.get("reuse")
						,	lastColvalMap.get("relate")
						,	lastColvalMap.get("associates")
						,	lastColvalMap.get("path")
						,	"DcbUtils"
						,	LocalDateTime.now()
						));
					rowsImported += ps.executeUpdate();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			try {
				// Closed only if at least one record led to preparing it.
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		} catch (IOException e1) {
			// The properties are loaded before any insert, so an unreadable file returns 0.
			e1.printStackTrace();
		}
		return rowsImported;
	}

	/**
	 * The argument order tells the two overloads apart; this one takes the credentials first and
	 * creates the table before importing.
	 */
	public static int importAllDCBFiles(String url, String user, String pass, String[] datadirs) {
		// Also applies a dcb.db.table suffix when that system property is set, so the INSERTs
		// target the table just checked.
		createDCBDB(url, user, pass);
		return importAllDCBFiles(datadirs, url, user, pass);
	}

	/**
	 * Sums the counts of every root; a walk adds -1 for each file whose connection fails.
	 */
	public static int importAllDCBFiles(String[] datadirs, String url, String user, String pass) {
		int rowsImported = 0;
		for (String datadir : datadirs) {
			File root = new File(datadir);
			rowsImported += processFilesRecursive(root, url, user, pass);
		}
		return rowsImported;
	}
	
	/**
	 * Walks the tree depth first, importing each qualifying file as it is met.
	 */
	private static int processFilesRecursive(final File pFile, String url, String user, String pass) {
		int rowsImported = 0;
		for (File file : pFile.listFiles()) {
			if (file.isDirectory()) {
				rowsImported += processFilesRecursive(file, url, user, pass);
			} else {
				// Only a file whose whole name is ".dcb", in any case, qualifies; all other files
				// are ignored.
				if (".dcb".equalsIgnoreCase(file.getName())) {
					// Each file opens and closes its own connection.
					rowsImported += importAnyDCBFile(file.getAbsolutePath(), url, user, pass);
				}
			}
		}
		return rowsImported;
	}

	/**
	 * Stores the settings as system properties, which the no-argument form reads; they persist for
	 * the JVM, so driver or table values set by an earlier call stay in effect.
	 */
	public static void createDCBDB(String url, String user, String pass) {
		System.setProperty("dcb.db.url", url);
		System.setProperty("dcb.db.user", user);
		System.setProperty("dcb.db.pass", pass);
		createDCBDB();
	}
	
	public static void createDCBDB(String url, String user, String pass, String driver) {
		System.setProperty("dcb.db.url", url);
		System.setProperty("dcb.db.user", user);
		System.setProperty("dcb.db.pass", pass);
		System.setProperty("dcb.db.driver", driver);
		createDCBDB();
	}

	/**
	 * Setting dcb.db.table makes the no-argument form adopt it as the table suffix.
	 */
	public static void createDCBDB(String url, String user, String pass, String driver, String table) {
		System.setProperty("dcb.db.url", url);
		System.setProperty("dcb.db.user", user);
		System.setProperty("dcb.db.pass", pass);
		System.setProperty("dcb.db.driver", driver);
		System.setProperty("dcb.db.table", table);
		createDCBDB();
	}
	
	/**
	 * Reads all settings from dcb.db.* system properties, so a setter overload or -D options must
	 * supply at least the URL.
	 */
	public static void createDCBDB() {

		String url = System.getProperty("dcb.db.url");
		String user = System.getProperty("dcb.db.user");
		String pass = System.getProperty("dcb.db.pass");
		String driver = System.getProperty("dcb.db.driver");
		String tableExt = System.getProperty("dcb.db.table");
		
		Connection connection = null;
		Statement stmt = null;
		try {
			// The driver class is loaded only when one is named; otherwise DriverManager has to
			// locate a driver by itself.
			if (driver != null) {
				Class.forName(driver);
			} 
			connection = DriverManager.getConnection(url, user, pass);
			if (connection != null) {
				// The suffix changes only when the property is present; otherwise the earlier
				// value, initially empty, is kept.
				if (tableExt != null) {
					setDcbTableNameExt(tableExt);
				}
				DatabaseMetaData dbmd = connection.getMetaData();
				// Looks for the table in the connection's current schema; when it exists nothing
				// is created or altered.
				ResultSet mdrs = dbmd.getTables(null, connection.getSchema(), "DCBDB" + dcbTableNameExt, new String[]{"TABLE"}); 
				if (!mdrs.next()) {
					String sql = dcbCreateTableHeader + dcbTableNameExt + "\"" + dcbCreateCols;
					// PostgreSQL, DB2 and Derby have no DATETIME type, so this variant uses
					// TIMESTAMP and is otherwise identical.
					if (url.toLowerCase().contains("postgresql") || url.toLowerCase().contains("db2") || url.toLowerCase().contains("derby")) {
						// have to use timestamp instead of datetime 
						sql = "CREATE TABLE \"DCBDB" + dcbTableNameExt + "\"" + 
								"( DSNAME VARCHAR(150 ) NOT NULL PRIMARY KEY, LRECL VARCHAR(6 ), DSORG VARCHAR(5 ), ORIENTATION VARCHAR(50 ), PROTOTYPE VARCHAR(6 ), RECFM VARCHAR(5 ), RECMIN VARCHAR(6 ), RECAVG VARCHAR(6 ), CHARSET VARCHAR(50 ), BLKSIZE VARCHAR(7 ), GDG_LIMIT VARCHAR(7 ), KEYLEN VARCHAR(7 ), KEYOFF VARCHAR(7 ), ALTKEYOFFS VARCHAR(7 ), ALTKEYLENS VARCHAR(7 ), ALTKEYDUPS VARCHAR(7 ), ALTKEYGROUPS VARCHAR(20 ), LABEL VARCHAR(20 ), EXPDT VARCHAR(26 ), REUSE VARCHAR(20 ), RELATE VARCHAR(150 ), ASSOCIATES VARCHAR(150 ), PATH VARCHAR(150 ), UPDATE_USER VARCHAR(50 ), UPDATE_TS TIMESTAMP )";
					}
					stmt = connection.createStatement();
					stmt.executeUpdate(sql);
				}
			} else {
				System.err.println("Connection Failed! Check output console");
			}
		}
		catch (SQLException e) {
			// SQL errors print only their message and are not rethrown, so callers go on importing
			// even if the table could not be created.
			System.err.println("DCBFactory->setupDCBDB()" + e.getMessage());
		}
		catch(ClassNotFoundException e) {
			e.printStackTrace();
		}
		finally {
			// The statement and then the connection are closed whatever happened above; close
			// errors are ignored.
			try { 
				if(stmt!=null) stmt.close();
			}
			catch(SQLException e) {}
			try { 
				if(connection!=null) connection.close(); 
			} 
			catch(SQLException e) {}
		}
	}
	
	
	/**
	 * Read by each importer when it builds its INSERT.
	 */
	public static String getDcbTableNameExt() {
		return dcbTableNameExt;
	}

	/**
	 * Static, so a change applies to every later create and insert in the JVM.
	 */
	public static void setDcbTableNameExt(String dcbTableNameExt) {
		DCBDBUtils.dcbTableNameExt = dcbTableNameExt;
	}
	
}
