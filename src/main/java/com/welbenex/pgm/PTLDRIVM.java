/*
 * Finds a subsystem ID in the arguments or in an options file, then reads control lines from stdin
 * or a file. Lines before the first SELECT, UPDATE, INSERT or DELETE become key/value settings;
 * from that line on every line is SQL. The SQL is rewritten: interval arithmetic, CURRENT_DATE and
 * CURRENT_TIMESTAMP, || for CONCAT, a function wrapper around CHAR( in select lines, and casts
 * taken from INTO types. The result and a two-line command script go to temporary files whose
 * paths are set as the sysin and systsin properties. sysrec00 is settled, and only then is
 * IKJEFT01.main called. Each failure path exits with status 16.
 */
package com.welbenex.pgm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PTLDRIVM {

	public static void main(String[] args) {
		// Each pattern matches a number, whitespace and YEAR/YEARS or DAY/DAYS, followed by a
		// space, comma, ")" or end of line. Group 3 keeps that delimiter, so "30 DAYS)" becomes
		// "30  * interval '1 DAY' )".
		Pattern YEAR_PATTERN = Pattern.compile("(\\d+\\s+)(YEARS?)([ ,\\)]|$)");
		Pattern DAY_PATTERN = Pattern.compile("(\\d+\\s+)(DAYS?)([ ,\\)]|$)");
		Pattern CONNECT_PATTERN = Pattern.compile("CONNECT\\s+([A-Za-z0-9]{4,})"); // minimum 4 char system name
		
		boolean isBatchProcessor = false;
		String ssid = null;
		
		for(String arg: args) {
			if (arg.startsWith("EP=UTLGLCTL/")) {
				// Drops the 12-character "EP=UTLGLCTL/" prefix. "EP=UTLGLCTL/ABCD,DEBUG" gives the
				// ID ABCD and sets debug to true.
				ssid = arg.substring(12);
				if (ssid.endsWith(",DEBUG")) {
					System.setProperty("debug", "true");
					ssid = ssid.substring(0, ssid.indexOf(",DEBUG"));
				}
			}
			else if (arg.startsWith("EP=BPLBCTL")) {
				// Reads the file named by the bpiopt property, and the first line matching CONNECT
				// supplies the ID. Arguments are read in order, so a later argument replaces an ID
				// found earlier.
				isBatchProcessor = true;
				String dd_bpiopt = System.getProperty("bpiopt");
				InputStream bpioptInputStream = getFileAsInputStream(dd_bpiopt);
				if (bpioptInputStream != null) {
					try {
						List<String> optionsList = inputStreamToList(bpioptInputStream);
						for(String option:optionsList) {
							Matcher matcher = CONNECT_PATTERN.matcher(option);
							if (matcher.find()) {
								ssid = matcher.group(1);
								break;
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		if (ssid == null) {
			System.err.println("DB subsystem ID must be specified");
			System.exit(16);
		}
		
		List<String> sysinList = null;
		try {
			if (isBatchProcessor) {
				String dd_bpiipt = System.getProperty("bpiipt");
				InputStream bpioptInputStream = getFileAsInputStream(dd_bpiipt);
				sysinList = inputStreamToList(bpioptInputStream);
			}
			else {
				sysinList = inputStreamToList(System.in);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		if (sysinList == null) {
			System.err.println("Unable to retrieve SYSIN data");
			System.exit(16);
		}
	
		String pgmToExec = "DSNTIAUL2";
		HashMap<String, String> sysinPairs = new HashMap<>();
		List<String> sqlList = new ArrayList<>();
		boolean isSqlPart = false;
		for (String s:sysinList) {
			// Trimming, upper-casing and padding with X makes a six-character key even for short
			// lines, so "END" becomes "ENDXXX". Once a SQL keyword is seen, isSqlPart stays true
			// for every later line.
			String cmd = (s.trim().toUpperCase() + "XXXXXX").substring(0,6);
			switch (cmd) {
				case "SELECT":
				case "UPDATE":
				case "INSERT":
				case "DELETE":
					isSqlPart = true;
					break;
				default:
			}
			if (isSqlPart) {
				sqlList.add(s);
				continue;
			} else {
				String[] toks = s.split(" ");
				if (toks.length > 1) {	
					// Splits on single spaces, so "OUTPUT-FORMAT D" stores key OUTPUT-FORMAT with
					// value D. A line without a space maps to itself.
					sysinPairs.put(toks[0], toks[1]);
				}	else {
					sysinPairs.put(s, s);
				}
			}
		}
		
		// DSNTIAUL2 runs unless OUTPUT-FORMAT is D or DSNTIAUL, in any case.
		if ("D".equalsIgnoreCase(sysinPairs.get("OUTPUT-FORMAT")) || "DSNTIAUL".equalsIgnoreCase(sysinPairs.get("OUTPUT-FORMAT"))) {
			pgmToExec = "DSNTIAUL";
		}
				
		List<String> updatedSqlList = new ArrayList<>();
		
		List<String> selectList = new ArrayList<>();
		List<String> intoList = new ArrayList<>();
		List<String> fromList = new ArrayList<>();
		List<String> whereList = new ArrayList<>();
		
		
		// Boolean.valueOf(null) is false, so the DB2_CHAR rewrite is on unless the property is
		// "true".
		boolean disableProxyFunctions = Boolean.valueOf(System.getProperty("disable.proxy.functions"));
		String db2charSchema = System.getProperty("db2.functions.schema");
		if (db2charSchema == null) {
			db2charSchema = "";
		}
		// A schema name gets a trailing dot, so "tools" becomes "tools." and "" stays empty.
		if (!db2charSchema.isEmpty() && !db2charSchema.endsWith(".")) {
			db2charSchema = db2charSchema + ".";
		}

		int idx = 0;
		List<String> newsqlList = new ArrayList<>();
		for(String sql:sqlList) {
			Matcher matcher = DAY_PATTERN.matcher(sql);
			StringBuffer out = new StringBuffer();
			while (matcher.find()) {
				matcher.appendReplacement(out, matcher.group(1) + " * interval '1 DAY' " + matcher.group(3));
			}
			matcher.appendTail(out);
			sql = out.toString();

			matcher = YEAR_PATTERN.matcher(sql);
			out = new StringBuffer();
			while (matcher.find()) {
				matcher.appendReplacement(out, matcher.group(1) + " * interval '1 YEAR' " + matcher.group(3));
			}
			matcher.appendTail(out);
			sql = out.toString();

			sql = sql.replaceAll("(?i)CURRENT DATE","CURRENT_DATE");
			sql = sql.replaceAll("(?i)CURRENT TIMESTAMP","CURRENT_TIMESTAMP");
			// Only an infix CONCAT is replaced; "CONCAT(" followed by a parenthesis is left as a
			// function call.
			sql = sql.replaceAll("(?i)\\s+CONCAT\\s+([^\\(])", " || $1");
			// A line of 72 or more characters is split once at the last space at or before index
			// 70, and the tail keeps that leading space. idx always equals the list size, so
			// add(idx, …) appends.
			if (sql.length() < 72) {
				newsqlList.add(idx, sql);
				idx++;
			} else {
				int splitIndex = sql.lastIndexOf(' ', 70);
				String head = sql.substring(0, splitIndex);
				newsqlList.add(idx, head);
				idx++;
				String tail = sql.substring(splitIndex);
				newsqlList.add(idx, tail);
				idx++;
			}
		}
		sqlList = newsqlList;

		String listType = "";
		// Needs at least one SQL line. The column rework only happens when the first line starts
		// with SELECT.
		if (sqlList.get(0).trim().toUpperCase().startsWith("SELECT")) {
			listType = "select";
			for(String s:sqlList) {
				// Once the state is "where", later SELECT or FROM lines, as in subqueries, stay in
				// the where list; INTO and WHERE lines still switch state.
				if (s.trim().toUpperCase().startsWith("SELECT") && !"where".equalsIgnoreCase(listType))  {
					listType = "select";
				} else if (s.trim().toUpperCase().startsWith("INTO"))  {
					listType = "into";
				} else if (s.trim().toUpperCase().startsWith("FROM") && !"where".equalsIgnoreCase(listType))  {
					listType = "from";
				} else if (s.trim().toUpperCase().startsWith("WHERE"))  {
					listType = "where";
				}
			
				switch (listType) {
				case "select":
					if (disableProxyFunctions) {
						selectList.add(s);
					} else {
						// The greedy first group rewrites only the last CHAR( on a line.
						// ",CHAR(T.COL)" with schema "tools." becomes ",tools.DB2_CHAR(T.COL,"
						// then a line break, then "'T.COL')".
						selectList.add(s.replaceAll("(.*)(\\(| |,)CHAR\\(([A-Za-z0-9._-]+)(.*)", "$1$2" + db2charSchema + "DB2_CHAR($3," + System.lineSeparator() + "'$3'$4"));
					}
					break;
				case "into":
					intoList.add(s.replaceAll("NOTNULL", ""));
					break;
				case "from":
					// Removes these trailing clauses, matching case exactly, in FROM and WHERE
					// lines only.
					fromList.add(s.replaceAll("FOR FETCH ONLY", "").replaceAll("FOR READ ONLY", "").replaceAll("WITH UR", ""));
					break;
				case "where":
					whereList.add(s.replaceAll("FOR FETCH ONLY", "").replaceAll("FOR READ ONLY", "").replaceAll("WITH UR", ""));
					break;
				default:
					break;
				}
				}
			
		// With no INTO lines, the SELECT, FROM and WHERE lines are kept in that order, unchanged
		// apart from the edits above.
		if (intoList.isEmpty()) {
			updatedSqlList.addAll(selectList);
			updatedSqlList.addAll(fromList);
			updatedSqlList.addAll(whereList);
		} else {
			boolean removedSelect = false;
			// A bare SELECT line is taken out here and written back alone before the columns.
			if (selectList.get(0).trim().equalsIgnoreCase("select")) {
				selectList.remove(0);
				removedSelect = true;
			}
			if (intoList.get(0).trim().equalsIgnoreCase("into")) {
				intoList.remove(0);
			}
			StringBuilder selectBuilder = new StringBuilder();
			int i = 0;
			// Character 28 marks the start of each column. A line beginning with a comma starts a
			// new column, and so does a line after one ending with a comma. Any other line
			// continues the previous column, joined with a line break.
			for (String s:selectList) {
				if (i == 0) {
					selectBuilder.append(s);
				} else {
					if (s.trim().startsWith(",")) {
						selectBuilder.append((char)28);
						selectBuilder.append(s);
					} else if (selectBuilder.toString().trim().endsWith(",")) {
						// The previous column ended with a comma; it moves to the start of this column
						selectBuilder.deleteCharAt(selectBuilder.lastIndexOf(","));
						selectBuilder.append((char)28).append(',');
						selectBuilder.append(s);
					} else {
						selectBuilder.append(System.lineSeparator()).append(s);
					}
				}
				i++;
			}
			if (removedSelect) {
				updatedSqlList.add("SELECT");
			}
			String delimiter = Character.toString((char)28);
			String selectString = selectBuilder.toString();
			// Splitting on character 28 yields one string per column, paired in order with the
			// INTO lines below.
			String[] selectArray = selectString.split(delimiter);
			selectList = Arrays.asList(selectArray);
			
			// pq.startpos=3::CHAR VARYING(10),
			i = 0;
			for (String s:selectList) {
				// The i-th INTO line supplies the type of the i-th column. More columns than INTO
				// lines throws IndexOutOfBoundsException. A line such as "pq.startpos" with INTO
				// "CHAR(10)" becomes "pq.startpos::CHAR VARYING(10)"; an INTO line with no CHAR(n)
				// leaves its column without a cast.
				String type = intoList.get(i).replaceAll("(.*)(CHAR[ ]*\\([0-9]+\\))", "$2").replaceAll(",\\s*$", "");
				String line = s.trim();
				updatedSqlList.add(intoList.get(i).matches(".*CHAR[ ]*\\([0-9]+\\).*") ? line + "::" + type.replaceAll("CHAR", "CHAR VARYING") : line);
				i++;
			}
			// FROM and WHERE lines follow the cast columns, unchanged here.
			updatedSqlList.addAll(fromList);
			updatedSqlList.addAll(whereList);
		}
		
		} else {
			// SQL that does not start with SELECT passes through with only the earlier rewrites.
			for(String s:sqlList) {
				updatedSqlList.add(s);
			}
		}

		String prefix = "PTLDRIVM_SYSIN";
		String suffix = ".tmp";
		String sysinTempFileName = null;
		try {
			// The file is deleted when the JVM exits, and its absolute path becomes the sysin
			// property.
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
		System.setProperty("sysin", sysinTempFileName);
		
		prefix = "SYSTSIN";
		String tempFileName = null;
		try {
			File tempFile = File.createTempFile(prefix, suffix);
			tempFile.deleteOnExit();
			FileWriter fw = new FileWriter(tempFile);
			// Writes two lines: "DSN SYSTEM(id)" and "RUN  PROGRAM(name) PLAN(name)", using the
			// program chosen earlier.
			fw.write("DSN SYSTEM(" + ssid + ")");
			fw.write(System.lineSeparator());
			fw.write("RUN  PROGRAM(" + pgmToExec + ")"   +  " PLAN(" + pgmToExec + ")");
			fw.write(System.lineSeparator());
			fw.close();
			tempFileName = tempFile.getAbsolutePath();
			
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(16);
		}
		
		if ( tempFileName == null) {
			System.err.println("Unable to create SYSTSIN file");
			System.exit(16);
		}

		System.setProperty("systsin", tempFileName);
		
		String dd_dummy = "/dev/null";
		// In batch mode sysrec00 goes to the null device: "NULL" on Windows, /dev/null elsewhere.
		// Otherwise an unset sysrec00 takes sysrec01, and without either the run stops.
		if (isBatchProcessor) {
			String os = System.getProperty("os.name");
			if (os.contains("Windows") || os.contains("windows")) {
				dd_dummy = "NULL";
			}
			System.setProperty("sysrec00", dd_dummy);
		} else {
			String sysrec00 = System.getProperty("sysrec00");
			if (sysrec00 == null) {
				String sysrec01 = System.getProperty("sysrec01");
				if (sysrec01 != null) {
					System.setProperty("sysrec00", sysrec01);
				} else {
					System.err.println("SYSRECnn DD required");
					System.exit(16);
				}
			}
		}
		
		// Runs only after sysin, systsin and sysrec00 are set, and passes no arguments.
		IKJEFT01.name = "IKJEFT01";
		String[] emptyArgs = {};
		IKJEFT01.main(emptyArgs);
	}
	
	/**
	 * Prints the stack trace and returns null when the file cannot be opened.
	 */
	private static InputStream getFileAsInputStream(String dd_bpiopt) {
		InputStream is = null;
		File f = new File(dd_bpiopt);
		try {
			is = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * Skips lines starting with "*" or "--" and keeps at most the first 71 characters of each
	 * other line. Closes the stream before returning.
	 */
	private static List<String> inputStreamToList(InputStream iStream)
			throws IOException {
		InputStreamReader iStreamReader = new InputStreamReader(iStream);
		BufferedReader bReader = new BufferedReader(iStreamReader);
		String line = null;
		List<String> sysinList = new ArrayList<>();
		while ((line = bReader.readLine()) != null) {
			if (!line.startsWith("*") && !line.startsWith("--")) {
				sysinList.add(
						line.substring(0, (line.length() > 71 ? 71 : line.length())));
			}
		}
		bReader.close();
		iStreamReader.close();
		iStream.close();
		return sysinList;
	}
}
