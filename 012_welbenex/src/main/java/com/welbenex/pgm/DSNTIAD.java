/*
 * Runs the SQL statements from SYSIN control cards on the static JDBC connection and logs each
 * result set as padded columns. Semicolons end statements, and text before a semicolon can span
 * several cards. CONNECT statements are skipped. When the connection is missing or a statement
 * fails, utilRC becomes 8 and the rest of that card is dropped, while later cards are still
 * processed. The caller must set conn first, because main ends the JVM with utilRC.
 */
package com.welbenex.pgm;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

// DSNTIAD  ==> Dynamic JDBC program
// Uses the same JDBC connection passed into the program.
public class DSNTIAD {
	/**
	 * Either 0 or 8. It becomes the exit code of the process.
	 */
	public static int utilRC = 0;
	/**
	 * Never opened by this class. It must be set before main runs.
	 */
	public static Connection conn = null;
	public static boolean verbose = true;
	@SuppressWarnings("unused")
	public static void main(String[] argv) {
		utilRC = 0;
		
		Utils.parseArgs(argv);
		
		Utils.SYSPRINT = Utils.setupDD("SYSPRINT", System.out);
		Utils.SYSIN = Utils.setupDD("SYSIN", System.in);
		
		Utils.welcome("DSNTIAD");
		
		Utils.readControlCards(false);
		
		String currentStmt = "";
		
		int cnt =0;
		
		int max = Utils.ControlCards.size();
		int limit = max-1;
		for (int x=0; x < max; x++) {
			String s = Utils.ControlCards.get(x);
			// Checks the last card with its comment removed. If text is pending but no semicolon
			// is present, the card is ended with one. For example, "SELECT 1 -- x" becomes "SELECT
			// 1;". The logged card then shows the added semicolon.
			if (x == limit && s.indexOf(';') < 0 && !(currentStmt + s.replaceFirst("--.*", "")).trim().isEmpty()) {
				s= s.replaceFirst("--.*", "").trim() + ";";
			}
			Utils.log(false, "HCI204I", s);		

			s = s.replaceFirst("--.*", "");  // Remove comments
			
// Each pass takes the text up to the next semicolon as one statement. Any remainder stays in
// currentStmt for the next card.
boldd:		while (true) {
				int idx = s.indexOf(';');
				if (idx < 0)  {
					currentStmt += " " + s;
					break;
				}
				else {
					// A card that starts with ';' only ends the statement gathered from earlier
					// cards.
					if (idx > 0 ) {
						currentStmt += " " + s.substring(0,idx);
					}
					s = s.substring(idx+1);
				}
				// Counts CONNECT statements and failing statements as well.
				++cnt;
				currentStmt = currentStmt.trim();
				
				// CONNECT is not executed. The connection already in conn is used.
				if (currentStmt.split(" ")[0].equalsIgnoreCase("CONNECT")) {
					currentStmt = "";
					continue boldd;
				}
				
				
				try {
					if (conn == null || conn.isClosed()) {
						Utils.log(false, "HCI280E");
						
						utilRC = 8;
						
						break boldd;
					}
					
					
			        DatabaseMetaData dbmd = null;
	
					dbmd = conn.getMetaData();
					String dbmsName = dbmd.getDatabaseProductName();
					if (dbmsName == null) dbmsName = "";
					
	
					PreparedStatement ps = null;
					
					// For SQL Server, cursor holdability is set on the connection, not on the
					// statement.
					if (dbmsName.contains("SQL Server")) {
						conn.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
						ps = conn.prepareStatement(currentStmt,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
					} else {
						ps = conn.prepareStatement(currentStmt,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
					}
					
					
					// A true result means a result set comes first. The do-while prints each
					// result set until getMoreResults reports none.
					if (ps.execute()) {
	
						do {
							ResultSet rs = ps.getResultSet();
							
							
							ResultSetMetaData md = rs.getMetaData();
							int maxcols = md.getColumnCount();
							
							String header = "";
							
							for (int i=1;i<=maxcols;i++) {
								// Pads each uppercased column name to the column's display size so
								// the header lines up with the rows.
								header += String.format("%-"+md.getColumnDisplaySize(i) +"s",md.getColumnName(i).toUpperCase());
							}
								
							Utils.log(false, "HCI284I", header);
							
							while (rs.next()) {
								String row = "";
								for (int i=1;i<=maxcols;i++) {
									// NULL values appear as "null".
									row += String.format("%-"+md.getColumnDisplaySize(i) +"s",rs.getString(i));
									
								}
								Utils.log(false, "HCI284I", row);
							}
							
							
						} while (ps.getMoreResults());
					}
					
					
					ps.close();
					
					currentStmt ="";
					
				} catch (SQLException e) {
					
					
					// The error leaves the loop for this card, and processing continues with the
					// next card.
					Utils.log(false, "HCI281E",e.getSQLState() + ":" + e.getMessage());
					utilRC = 8;
					currentStmt = "";
					
					
					break boldd;
				}

				
				
			}
		}
		
		if (Utils.ControlCards.size() == 0) {
			Utils.log(false, "HCI282W");
        } else {
        	// At least 1 is reported once any cards were read.
        	if (cnt == 0) cnt = 1;
			Utils.log(false, "HCI283I", cnt);
        }
			
		
		Utils.goodBye("DSNTIAD",utilRC);         
		System.exit(utilRC);
	}

}
