package com.welbenex.pgm;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Runs SQL from SYSIN control cards against conn and prints any result sets with row counts; exit
 * code is 0 or 8.
 */
public class DSNTEP2 {

	public static int utilRC = 0;
	/**
	 * Must be set before main runs; a null or closed connection stops at the first statement with
	 * return code 8.
	 */
	public static Connection conn = null;
	public static boolean verbose = true;
	
	public static void main(String[] argv) {
		utilRC = 0;
		Utils.parseArgs(argv);
		Utils.SYSPRINT = Utils.setupDD("SYSPRINT", System.out);
		Utils.SYSIN = Utils.setupDD("SYSIN", System.in);
		Utils.welcome("DSNTEP2");
		
		Utils.readControlCards(false); // don't translate case of SQL
		
		// Simple tokenizer, looks for ; at end of statement.
		// Not looking for { } blocks for DB2/SQL Server stored procedures.
		// No SET TERMINATOR currently implemented, one consistent delimiter used.
		String currentStmt = "";
		int cnt = 0;
		int max = Utils.ControlCards.size();
		int limit = max - 1;
		for (int x = 0; x < max; x++) {
			String s = Utils.ControlCards.get(x);
			Utils.log(false, "HCI204I", s);
			// Strips from the first -- to end of line, including a -- inside a quoted literal.
			s = s.replaceFirst("--.*", ""); // Remove any comment beyond --
			// Only the last card gets an implied semicolon, so a final statement without one still
			// runs.
			if (x == limit && s.indexOf(';') < 0 && !(currentStmt + s).trim().isEmpty()) { // No trailing semi-colon, add it and try to run it
				s = s.trim() + ";";
			}
			if (s.startsWith("*")) // Full line comments are only at beginning
				continue;
			// One card may hold several statements; each pass consumes text up to one semicolon
			// and runs what has accumulated.
			while (true) {
				int idx = s.indexOf(';');
				if (idx < 0) {
					currentStmt += " " + s;
					break; // Accumulate statement text
				} else {
					if (idx > 0)
						currentStmt += " " + s.substring(0, idx);
					s = s.substring(idx + 1); // idx is offset of ; in middle, bypass it
				}
				// Counts every terminated statement, including CONNECT and empty ones between
				// consecutive semicolons.
				cnt++;

				currentStmt = currentStmt.trim();
				// CONNECT is skipped because the connection is supplied through conn rather than
				// opened from SQL.
				if (currentStmt.split(" ")[0].equalsIgnoreCase("CONNECT")) { // Special case
					currentStmt = "";
					continue;
				}
				
				try {
					if (conn == null || conn.isClosed()) {
						Utils.log(false, "HCI280E");
						utilRC = 8;
						break;
					}
					
					DatabaseMetaData dbmd = conn.getMetaData();
					String dbmsName = dbmd.getDatabaseProductName();
					if (dbmsName == null)
						dbmsName = "";
					PreparedStatement ps = null;
					// SQL Server takes holdability on the connection instead of the four-argument
					// prepareStatement.
					if (dbmsName.contains("SQL Server")) { // SQL Server
	            		conn.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
						ps = conn.prepareStatement(currentStmt, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					} else { // Everybody else (DB2, postgresql, MySQL, MariaDB, Cloudscape, etc.)
						ps = conn.prepareStatement(currentStmt, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
					}
					
					if (ps.execute()) {
						do { // begin MoreResults
							int rowCnt = 0;
							ResultSet rs = ps.getResultSet();
							ResultSetMetaData md = rs.getMetaData();
							int maxcols = md.getColumnCount();
							String header = "";
							// Unbounded columns (text) report a display size of 2^31-1: listed at most 254 wide
							for(int i = 1; i <= maxcols; i++) // Columns start at 1
								header += String.format("%-" + Math.min(md.getColumnDisplaySize(i), 254) + "s", md.getColumnName(i).toUpperCase());
							Utils.log(false, "HCI284I", header);
							while (rs.next()) {
								String row = "";
								for(int i = 1; i <= maxcols; i++)
									row += String.format("%-" + Math.min(md.getColumnDisplaySize(i), 254) + "s", rs.getString(i));
								Utils.log(false, "HCI284I", row);
								rowCnt++;
							}
							Utils.log(false, "HCI284I", String.format("SUCCESSFUL RETRIEVAL OF %d ROW(S)", rowCnt));
						} while (ps.getMoreResults()); // end moreResults
					}
					ps.close();
					currentStmt = "";
				} catch (SQLException e) {
					Utils.log(false, "HCI281E", e.getSQLState() + ":" + e.getMessage());
					utilRC = 8;
					currentStmt = "";
					// The first SQL error ends processing of this card, though later cards are
					// still read and run.
					break;
				}
			}
		}
		if (Utils.ControlCards.size() == 0) {
			Utils.log(false, "HCI282W");			
		} else {
			// With cards present but no semicolon counted, at least one statement is reported.
			if (cnt == 0) cnt = 1;
			Utils.log(false, "HCI283I", cnt);
		}
		Utils.goodBye("DSNTEP2", utilRC);
		System.exit(utilRC);
	}
}
