package com.welbenex.pgm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * PTLDRIVM builds execution control parameters for DSNTIAUL or any
 * program supporting a similar PARM interface.
 */
public class PTLDRIVM {

	public static void main(String[] args) {

		String SSID = null;
		final String LABEL_UTLGLCTL = "EP=UTLGLCTL/";
		
		// Parse incoming PARM for UTLGLCTL
		for (String arg:args) {
			// The subsystem ID is whatever follows the label; if several arguments match, the last
			// one wins.
			if (arg.startsWith(LABEL_UTLGLCTL)) {
				SSID = arg.substring(LABEL_UTLGLCTL.length());
			}
		} 
		if (SSID == null) {
			System.err.println("DB subsystem ID must be specified");
			System.exit(16);
		}
		
		
		// Read SYSIN from the JVM input stream
		List<String> sysinList = null;
		try {
			sysinList = inputStreamToList(System.in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (sysinList == null) {
			System.err.println("Unable to retrieve SYSIN data");
			System.exit(16);
		}
		
		// Separate SYSIN statements from SQL(List of Strings) and PTLDRIVM
		// configuration statements(Map of Key/Value pairs)
		String pgmToExec  = "DSNTIAUL2"; 
		HashMap<String, String> sysinPairs = new HashMap<String, String>();
		List<String>sqlList = new ArrayList<String>();
		boolean isSqlPart=false;
		for (String s:sysinList) {
			// Padding to six characters lets short lines be cut to a fixed six-character keyword
			// without an index error; "GO" becomes "GOXXXX".
			String cmd = (s.trim().toUpperCase()+"XXXXXX").substring(0,6);
			switch (cmd) {
				case "SELECT":
				case "UPDATE":
				case "INSERT":
				case "DELETE":
					// Once an SQL keyword is seen, every following line counts as SQL, including
					// lines that look like key/value settings.
					isSqlPart = true;
					break;
				default:
					// NOP
			}
			if (isSqlPart) {
				sqlList.add(s);
				continue;
			}
			// Only the first two space-separated tokens are kept; a line with no space maps to
			// itself, and a later duplicate key overwrites an earlier one.
			String[] toks = s.split(" ");
			if (toks.length>1) 
				sysinPairs.put(toks[0],toks[1]);
			else
				sysinPairs.put(s,s);
		}
		
		// Options for DSNTIAUL - "OUTPUT-FORMAT" Optional
		// 	a value of D
		//	a value of DSNTIAUL
		// 	does not match a value of DSNTIAUL2
		if ("D".equalsIgnoreCase(sysinPairs.get("OUTPUT-FORMAT")) || "DSNTIAUL".equalsIgnoreCase(sysinPairs.get("OUTPUT-FORMAT"))){
			pgmToExec = "DSNTIAUL";  
		}
		List<String> updatedSqlList = new ArrayList<String>();
		List<String> selectList = new ArrayList<String>();
		List<String> intoList = new ArrayList<String>();
		List<String> fromList = new ArrayList<String>();
		List<String> whereList = new ArrayList<String>();
		boolean disableProxyFunctions = Boolean.valueOf(System.getProperty("disable.proxy.functions"));
		String db2charSchema = System.getProperty("db2.functions.schema");
		if (db2charSchema == null) { 
			db2charSchema = "";
		}
		// A non-empty schema always ends with a dot so it can prefix the function name directly.
		if (!db2charSchema.isEmpty() && db2charSchema.endsWith(".") != true)
			db2charSchema += ".";
		
		
		int idx = 0;
		int findfrom;
		int find;
		
		// Replace "DAY" or "DAYS" in SYSIN with interval syntax of SQL e.g., "* interval '1 day'"
		List<String> newsqlList = new ArrayList<String>();
		for (String string : sqlList) {
			String sqlLine = string;
			findfrom = 0;
			find = sqlLine.indexOf(" DAY", findfrom);
			int delimIdx=4;
			while (find != -1) {
				delimIdx=4;
				if ((find + delimIdx) < sqlLine.length() 
					&& ( sqlLine.charAt(find + delimIdx) == 's' 
					|| sqlLine.charAt(find + delimIdx) == 'S') ) {
						delimIdx++;
				}
				 
				// Only a whole word is replaced: " DAY" or " DAYS" followed by end of line, comma,
				// space, semicolon or closing parenthesis. " DAYTIME" is left alone.
				if ((find + delimIdx) >= sqlLine.length()  
						|| ( sqlLine.charAt(find + delimIdx) == ',' 
						|| sqlLine.charAt(find + delimIdx) == ' '
						|| sqlLine.charAt(find + delimIdx) == ';' 
						|| sqlLine.charAt(find + delimIdx) == ')') ) {
					String preStr = sqlLine.substring(0, find);
					String postStr = "";
					if ((find + delimIdx) < sqlLine.length()){
						postStr = sqlLine.substring(find + delimIdx);
					}
					// The placeholder marks matches during the scan so the inserted interval text
					// is not rescanned; it is expanded after the loop.
					sqlLine = preStr + " D@Y5" + postStr;
				}
				// Resume two characters past the match so the same " DAY" is not found again; a
				// replaced match now starts " D@Y5", which no longer contains " DAY".
				findfrom = find + 2;
				find = sqlLine.indexOf(" DAY", findfrom);
			}
			sqlLine = sqlLine.replaceAll(" D@Y5", " * interval '1 day'");
			sqlLine = sqlLine.replaceAll("(?i)CURRENT DATE", "CURRENT_DATE");

			// Output is kept under 72 columns, matching the 71-character cut made when SYSIN is
			// read.
			if (sqlLine.length() < 72) {
				newsqlList.add(idx, sqlLine);
				idx++;
			} else {
				// Lines of 72 characters or more are split at the last space at or before index
				// 70; the tail keeps that leading space. A line with no space there gives -1, and
				// substring then throws.
				int lastSpace = sqlLine.lastIndexOf(' ', 70);
				String head = sqlLine.substring(0, lastSpace);
				newsqlList.add(idx, head);
				idx++;
				String tail = sqlLine.substring(lastSpace);
				newsqlList.add(idx, tail);
				idx++;
			}
		}
		sqlList = newsqlList;
		
		// Transform DSNTIAUL SQL structure, select/into/from/where
		// into structure for DSNTIAUL2 e.g, rearrange selectList and intoList
		// Use "::" and substring of target field to make changes e.g., char(12)
		// Do not rearrange structure for nativeSQL, ie, do not disrupt
		// SQL: SELECT...FROM...WHERE...ORDER...FETCH	
		String listType = "";
		// Throws if SYSIN held no SQL lines, since get(0) is then out of range.
		if (sqlList.get(0).trim().toUpperCase().startsWith("SELECT")) {
			listType = "select";
			for (String s:sqlList) {
				// Once a WHERE section starts, later SELECT or FROM lines, as in subqueries, stay
				// in the WHERE list.
				if (s.trim().toUpperCase().startsWith("SELECT") && !"where".equalsIgnoreCase(listType)) { 
					listType = "select";
				} else if (s.trim().toUpperCase().startsWith("INTO")) { 
					listType = "into";
				} else if (s.trim().toUpperCase().startsWith("FROM") && !"where".equalsIgnoreCase(listType)) {
					listType = "from";
				} else if (s.trim().toUpperCase().startsWith("WHERE")) {
					listType = "where";
				}
				switch (listType){
				case "select":
					if (disableProxyFunctions) {
						selectList.add(s);
					} else {
						// Wraps the first CHAR(column on the line in the schema-qualified
						// DB2_CHAR, adding the column name as a quoted second argument on a new
						// line.
						selectList.add(s.replaceAll("(.*)(\\(| |,)CHAR\\(([A-Za-z0-9._-]+)(.*)", "$1$2"+db2charSchema+"DB2_CHAR($3," + System.lineSeparator() + "'$3'$4"));							
					}
					break; 
				case "into":
					intoList.add(s.replaceAll("NOTNULL",""));
					break;
				case "from":
					fromList.add(s.replaceAll("FOR FETCH ONLY","").replaceAll("FOR READ ONLY","").replaceAll("WITH UR",""));
					break;

				case "where":
					whereList.add(s.replaceAll("FOR FETCH ONLY","").replaceAll("FOR READ ONLY","").replaceAll("WITH UR",""));
					break;
				}
			}
			if (intoList.isEmpty()) {
				for (String s:sqlList) {
					updatedSqlList.add(s);
				}
			} else {

				boolean removedSelect = false;
				if (selectList.get(0).trim().equalsIgnoreCase("select")){
					selectList.remove(0);
					removedSelect = true;
				} 
				if (intoList.get(0).trim().equalsIgnoreCase("into")){
					intoList.remove(0);
				} 
					StringBuilder selectBuilder = new StringBuilder();
				int i = 0;
				for (String s:selectList) {
				if (i==0)
					selectBuilder.append(s);
				else {
					if(s.trim().startsWith(",")) {
						// Select lines starting with a comma begin a new column; other lines are
						// joined to the previous column by a line separator. The 0x1C separator is
						// then used to split the columns.
						selectBuilder.append((char)0x1c);
						selectBuilder.append(s);
						}
					else
						selectBuilder.append(System.lineSeparator()).append(s);
				}
					i++;
				}

				if (removedSelect)
					updatedSqlList.add("SELECT");
				
				
				String delimiter = Character.toString((char)0x1c);
				String selectString = selectBuilder.toString();
				String[] selectArray = selectString.split(delimiter);
				selectList = Arrays.asList(selectArray);
				i =0;
				for (String s:selectList) {
					// Select column i is paired with INTO line i; more columns than INTO lines
					// throws. The CHAR(n) at the end of the line becomes the cast, as in "::CHAR
					// VARYING(12)"; a line with no CHAR(n) gives no cast.
					String type = intoList.get(i).replaceAll("(.*)(CHAR[ ]*\\([0-9]+\\))","$2");
					String line = s.trim();
					updatedSqlList.add(intoList.get(i).matches(".*CHAR[ ]*\\([0-9]+\\).*") ? line + "::"+type.replaceAll("CHAR","CHAR VARYING") : line);
					i++;
				}
				
				// Add "from" and "where" sections
				updatedSqlList.addAll(fromList);
				updatedSqlList.addAll(whereList);
			}
			
	
			
		} else {
			// use native SQL
			for (String s:sqlList) {
				updatedSqlList.add(s);
			}	
		}
		

		// Create the SYSIN temporary DD file, set value retrievable via
		// System.getProperty()
		String prefix="PTLDRIVM_SYSIN";
		String suffix=".tmp";
		String sysinTempFileName = null;

		try {
			File sysinTempFile = File.createTempFile(prefix, suffix);
			sysinTempFile.deleteOnExit();

			BufferedWriter bw = new BufferedWriter(new FileWriter(sysinTempFile));
			for (String s:updatedSqlList) {
				bw.write(s);
				bw.newLine();
			}
			bw.close();

			sysinTempFileName = sysinTempFile.getAbsolutePath();

		} catch (IOException e) {
			e.printStackTrace();
			System.exit(16);
		}
		// Throws if the SYSIN file could not be created, because setProperty rejects a null value.
		System.setProperty("sysin", sysinTempFileName);

		
		// Create the SYSTSIN temporary DD file, set value retrievable via
		// System.getProperty()
	    prefix="SYSTSIN";
		String tempFileName = null;
		try {
			File tempFile = File.createTempFile(prefix, suffix);
			tempFile.deleteOnExit();

			FileWriter fw = new FileWriter(tempFile);
			fw.write("DSN SYSTEM(" + SSID + ")");
			fw.write(System.lineSeparator());
			fw.write("RUN  PROGRAM(" + pgmToExec +") PLAN(" + pgmToExec +")");
			fw.write(System.lineSeparator());
			fw.close();
			tempFileName = tempFile.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(16);
		}

		if (tempFileName == null) {
			System.err.println("Unable to create SYSTSIN file");
			System.exit(16);
		}
		System.setProperty("systsin", tempFileName);
		
		// Should have a SYSREC00 assignment from the JVM
		String sysrec00 = System.getProperty("sysrec00");
		// When SYSREC00 is missing, SYSREC01 is used in its place; one of the two is required.
		if (sysrec00 == null) {

			String sysrec01 = System.getProperty("sysrec01");
			if (sysrec01 != null) {
				System.setProperty("sysrec00", sysrec01);
			} else {
				System.err.println("SYSRECnn DD required");
				System.exit(16);
			}
		}
		
		// Via IKJEFT01 call user DB2 Program e.g. DSNTIAUL2
		com.welbenex.pgm.IKJEFT01.name = "IKJEFT01";
		String[] emptyArgs = {};
		com.welbenex.pgm.IKJEFT01.main(emptyArgs);
	
	}

	private static List<String> inputStreamToList(InputStream iStream) throws IOException {
		// Read input data from JVM IStream, return a List<String>
		InputStreamReader iStreamReader = new InputStreamReader(iStream);
		BufferedReader bReader = new BufferedReader(iStreamReader);
		String line = null;
		List<String> sysinList = new ArrayList<String>();
		while ((line=bReader.readLine())!=null) {
			// Lines starting with "*" or "--" are comments and are dropped; the rest are cut to 71
			// characters.
			if (!line.startsWith("*") && !line.startsWith("--")) { 
				sysinList.add(line.substring(0, (line.length()>71 ? 71 : line.length())));
			} 
		}
		bReader.close();
		iStreamReader.close();
		iStream.close();
	
		
		return sysinList;
	}

}
