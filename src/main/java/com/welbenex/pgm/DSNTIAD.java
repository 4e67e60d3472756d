/*
 * Runs SQL read from SYSIN control cards against the static conn, lists any result sets, and exits
 * with utilRC as the process status. Cards are echoed, stripped of -- comments and split at
 * semicolons into statements, each prepared and executed in turn; CONNECT statements are skipped.
 * conn must be set before main runs, or each statement logs HCI280E and sets the return code to 8.
 */
package com.welbenex.pgm;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class DSNTIAD {

	/**
	 * Stays 0 unless a statement finds no open connection or fails, which sets it to 8.
	 */
	public static int utilRC = 0;
	public static Connection conn = null;
	public static boolean verbose = true;
	
	public static void main(String[] argv) {
		utilRC = 0;
		Utils.parseArgs(argv);
		Utils.SYSPRINT = Utils.setupDD("SYSPRINT", System.out);
		Utils.SYSIN = Utils.setupDD("SYSIN", System.in);
		Utils.welcome("DSNTIAD");
		
		Utils.readControlCards(false); // Don't change case of control cards
		
		// Simple tokenizer, looks for ; at end of statement: Doesn't look for { }
		// No SET TERMINATOR, semi-colon always delimiter
		String currentStmt = "";
		int cnt = 0;
		int max = Utils.ControlCards.size();
		int limit = max - 1;
		for (int x = 0; x < max; x++) {
			String s = Utils.ControlCards.get(x);
			Utils.log(false, "HCI204I", s);
			s = s.replaceFirst("--.*", ""); // Remove any comment beyond --
			// For example, a last card SELECT 1 becomes SELECT 1; and runs, while a blank last
			// card with nothing pending gains no semicolon.
			if (x == limit && s.indexOf(';') < 0 && !(currentStmt + s).trim().isEmpty()) { // No trailing semi-colon on last statement, add it 
				s = s.trim() + ";";
			}
			if (s.startsWith("*")) // Full line comments start with *
				continue;
			// A card may hold several statements: for A;B; the text A runs, s becomes B;, B runs,
			// and the empty remainder is appended before the next card.
			while (true) {
				int idx = s.indexOf(';');
				if (idx < 0) {
					currentStmt += " " + s; // Accumulated syntax on current statement
					break;
				} else {
					if (idx > 0)
						currentStmt += " " + s.substring(0, idx);
					s = s.substring(idx + 1); // In middle, bypass semi-colon
				}
				cnt++;

				currentStmt = currentStmt.trim();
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
					if (dbmsName.contains("SQL Server")) { // SQL Server
	            		conn.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
						ps = conn.prepareStatement(currentStmt, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					} else { // DB2, postgresql, MySQL, MariaDB, Cloudscape, etc.
						ps = conn.prepareStatement(currentStmt, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
					}
					
					// execute returns true only when the first result is a result set, so
					// update-only statements print nothing; getMoreResults steps to any further
					// result sets.
					if (ps.execute()) {
						do { // begin MoreResults
							ResultSet rs = ps.getResultSet();
							ResultSetMetaData md = rs.getMetaData();
							int maxcols = md.getColumnCount();
							String header = "";
							// Each column is left-justified to its display size capped at 254, so
							// a width-10 column uses %-10s; longer values are not cut.
							for(int i = 1; i <= maxcols; i++) // Columns start at 1
								header += String.format("%-" + Math.min(md.getColumnDisplaySize(i), 254) + "s", md.getColumnName(i).toUpperCase());
							Utils.log(false, "HCI284I", header);
							while (rs.next()) {
								String row = "";
								for(int i = 1; i <= maxcols; i++)
									row += String.format("%-" + Math.min(md.getColumnDisplaySize(i), 254) + "s", rs.getString(i));						
								Utils.log(false, "HCI284I", row);
							}
						} while (ps.getMoreResults()); // end moreResults
					}
					ps.close();
					currentStmt = "";
				} catch (SQLException e) {
					// On failure the rest of the current card is dropped, and processing resumes
					// with the next card.
					Utils.log(false, "HCI281E", e.getSQLState() + ":" + e.getMessage());
					utilRC = 8;
					currentStmt = "";
					break;
				}
			}
		}
		if (Utils.ControlCards.size() == 0) {
			Utils.log(false, "HCI282W");			
		} else {
			// Cards were present but none ended a statement, so the summary reports one.
			if (cnt == 0) cnt = 1;
			Utils.log(false, "HCI283I", cnt);
		}
		Utils.goodBye("DSNTIAD", utilRC);
		System.exit(utilRC);
	}
}
