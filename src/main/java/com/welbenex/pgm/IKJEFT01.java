package com.welbenex.pgm;

import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class IKJEFT01 {
	public static String name = "IKJEFT01";
	public static int utilRC = 0;
	public static boolean dsnSuccessful = false;
	public static String dsnID = "";
	private static final String EXPLICIT_SYSOUT = "sysoutexplicit";
	public static Connection conn = null;
	private static String implicitTransProp = "true";
	private static ClassLoader classLoader = null;
	
	/**
	 * Run an extension program in a separate Java process
	 * @param fullClassName the class name to run
	 * @param args arguments to pass to the program
	 * @return the exit code from the external process
	 */
	private static int runProgInProcess(String fullClassName, String[] args) {
		try {
			// Get the Java executable path
			List<String> command = new ArrayList<>();
			String javaHome = System.getProperty("java.home");
			String javaBin = javaHome + File.separator + "bin" + File.separator + "java";
			command.add(javaBin);
			
			// Pass on the JVM arguments, except agent-related ones
			List<String> jvmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
			for (String arg : jvmArgs) {
				// Skip agent-related arguments
				if (!arg.startsWith("-agentlib:") && 
					!arg.startsWith("-javaagent:") &&
					!arg.startsWith("-XX:+DisableAttachMechanism")) {
					command.add(arg);
				}
			}
			
			// Use the full system classpath
			String classpath = System.getProperty("java.class.path");
			command.add("-cp");
			command.add(classpath);
			
			// Add system properties
			addSystemPropertiesToCommand(command);
			
			// Add the program to run
			command.add("com.welbenex.pgm.ProcessRunner");
			command.add(fullClassName);
			// ProcessRunner receives the target class name first, followed by the program
			// arguments.
			command.addAll(Arrays.asList(args));
			
			ProcessBuilder pb = new ProcessBuilder(command);
			pb.redirectErrorStream(false);
			
			// Redirect I/O
			setupProcessIORedirection(pb, fullClassName);
			
			// Log the full command for debugging, with password values masked
			String loggedCommand = command.stream()
				.map(c -> c.startsWith("-D") && c.toLowerCase().contains("password=") ? c.substring(0, c.indexOf('=') + 1) + "****" : c)
				.collect(Collectors.joining(" "));
			Utils.log(false, "HCI001I", "DEBUG: Full process command: " + loggedCommand);
			Utils.log(false, "HCI001I", "DEBUG: Process working directory: " + pb.directory());
			Utils.log(false, "HCI001I", "DEBUG: Process environment variables with 'sysin':");
			for (String key : pb.environment().keySet()) {
				if (key.toLowerCase().contains("sysin")) {
					Utils.log(false, "HCI001I", "DEBUG:   " + key + "=" + pb.environment().get(key));
				}
			}
			
			Process process = pb.start();
			
			// Handle process I/O
			List<Thread> forwarders = handleProcessIO(process);
			
			// Wait for completion with timeout (60 seconds)
			boolean finished = process.waitFor(60, TimeUnit.SECONDS);
			// The program's output is listed before the next command runs
			for (Thread forwarder : forwarders) forwarder.join(5000);
			
			if (!finished) {
				// Process timed out - destroy it
				Utils.log(false, "HCI278E", fullClassName, "Process timeout after 60 seconds - destroying process");
				process.destroyForcibly();
				process.waitFor(5, TimeUnit.SECONDS); // Give it 5 more seconds to die
				return 16; // Return timeout error code
			}
			
			int exitCode = process.exitValue();
			Utils.log(false, "HCI001I", "Process completed with exit code: " + exitCode);
			
			// Report where the output files are
			String sysprint = System.getProperty("sysprint");
			String systsprt = System.getProperty("systsprt");
			if (sysprint != null) {
				Utils.log(false, "HCI001I", "Check SYSPRINT output in: " + sysprint);
			}
			if (systsprt != null) {
				Utils.log(false, "HCI001I", "Check SYSTSPRT output in: " + systsprt);
			}
			
			return exitCode;
			
		} catch (IOException e) {
			Utils.log(false, "HCI278E", fullClassName, "IO Error: " + e.getMessage());
			e.printStackTrace();
			return 16;
		} catch (InterruptedException e) {
			Utils.log(false, "HCI278E", fullClassName, "Interrupted: " + e.getMessage());
			Thread.currentThread().interrupt();
			return 16;
		} catch (Exception e) {
			Utils.log(false, "HCI278E", fullClassName, "Unexpected error: " + e.getMessage());
			e.printStackTrace();
			return 16;
		}
	}
	
	/**
	 * Set up I/O redirection for the process based on JCL DD statements
	 * @param pb ProcessBuilder to configure
	 * @param programName the class name of the program the process runs
	 */
	private static void setupProcessIORedirection(ProcessBuilder pb, String programName) {
		Utils.log(false, "HCI001I", "DEBUG: setupProcessIORedirection() called for " + programName);
		try {
			// Handle SYSIN redirection
			String sysinPath = System.getProperty("sysin");
			Utils.log(false, "HCI001I", "DEBUG: sysinPath from system property: " + sysinPath);
			
			// An empty or missing sysin only starts a SYSIN search for the DSN utility names;
			// other programs fall through to SYSTSIN.
			if ((sysinPath == null || sysinPath.isEmpty()) && programName != null && 
				(programName.equalsIgnoreCase("com.welbenex.pgm.DSNTIAD") || 
				 programName.contains("DSNTIAD") || programName.contains("DSNTEP2") ||
				 programName.contains("DSNTIAUL") || programName.contains("DSNUTILB"))) {
				// For SQL programs, try to find SYSIN file
				Utils.log(false, "HCI001I", "DEBUG: SQL program detected, searching for SYSIN file");
				sysinPath = findSysinForSqlProgram();
				if (sysinPath != null) {
					Utils.log(false, "HCI001I", "DEBUG: Found SYSIN file for SQL program: " + sysinPath);
				}
			}
			
			if (sysinPath != null && !sysinPath.isEmpty()) {
				File sysinFile = new File(sysinPath);
				if (sysinFile.exists() && sysinFile.canRead()) {
					pb.redirectInput(sysinFile);
					Utils.log(false, "HCI001I", "Redirecting SYSIN from: " + sysinPath);
				} else {
					Utils.log(false, "HCI001I", "Warning: SYSIN file not found or not readable: " + sysinPath);
				}
			} else {
				// No SYSIN specified and no dynamic SYSIN found: fall back to SYSTSIN
				String systsinPath = System.getProperty("systsin");
				Utils.log(false, "HCI001I", "DEBUG: No SYSIN found, checking systsinPath: " + systsinPath);
				
				// WARN about this - child processes expect SYSIN to contain SQL scripts
				if (systsinPath != null && !systsinPath.isEmpty()) {
					File systsinFile = new File(systsinPath);
					if (systsinFile.exists() && systsinFile.canRead()) {
						pb.redirectInput(systsinFile);
						Utils.log(false, "HCI001I", "Warning: No SYSIN found, using SYSTSIN as input - may contain TSO commands instead of expected SQL");
					} else {
						Utils.log(false, "HCI001I", "Warning: SYSTSIN file not found or not readable: " + systsinPath);
					}
				} else {
					Utils.log(false, "HCI001I", "Warning: No SYSIN or SYSTSIN file specified");
				}
			}
			
			// Handle SYSOUT redirection
			String sysoutPath = System.getProperty("sysout");
			if (sysoutPath != null && !sysoutPath.isEmpty()) {
				File sysoutFile = new File(sysoutPath);
				// Appending keeps output from earlier steps that write to the same SYSOUT file.
				pb.redirectOutput(ProcessBuilder.Redirect.appendTo(sysoutFile));
				Utils.log(false, "HCI001I", "Redirecting SYSOUT to: " + sysoutPath);
			}
			
			// Handle SYSERR redirection
			String syserrPath = System.getProperty("syserr");
			if (syserrPath != null && !syserrPath.isEmpty()) {
				File syserrFile = new File(syserrPath);
				pb.redirectError(ProcessBuilder.Redirect.appendTo(syserrFile));
				Utils.log(false, "HCI001I", "Redirecting SYSERR to: " + syserrPath);
			}
			
		} catch (Exception e) {
			Utils.log(false, "HCI001I", "Warning: Could not set up I/O redirection: " + e.getMessage());
		}
	}
	
	/**
	 * Add system properties to the command line
	 * @param command List to add system properties to
	 */
	private static void addSystemPropertiesToCommand(List<String> command) {
		Properties systemProps = System.getProperties();
		// Only the job-related prefixes and a few JVM keys are forwarded; startsWith("sysin") also
		// forwards metadata keys such as sysin.recfm.
		for (String key : systemProps.stringPropertyNames()) {
			// Pass only the properties the child program needs
			if (key.startsWith("sql.") || 
				key.startsWith("ebp.") || 
				key.startsWith("datalib.") || 
				key.startsWith("classlib.") ||
				key.startsWith("systemlib.") ||
			    key.equals("user.dir") ||
				key.equals("file.encoding") ||
				key.startsWith("sysin") ||
				key.startsWith("sysout") ||
				key.startsWith("syserr") ||
				key.startsWith("sysprint") ||
				key.startsWith("systsin") ||
				key.startsWith("systsprt")) {
				
				String value = systemProps.getProperty(key);
				if (value != null) {
					command.add("-D" + key + "=" + value);
				}
			}
		}
	}
	
	/**
	 * Create a temporary SYSIN file for SQL program execution
	 * @return Path to the temporary SYSIN file or null if creation failed
	 */
	private static String createTempSysinForSqlProgram() {
		try {
			// Place the file in the working directory
			String tempDir = System.getProperty("user.dir",".");
			// The millisecond timestamp names the file; two calls in the same millisecond would
			// use the same file.
			File tempSysin = new File(tempDir, 
				"temp_sysin_" + System.currentTimeMillis() + ".sql");
			
			// Try to extract SQL content from JCL instream data
			String sqlContent = extractSqlFromJcl();
			
			if (sqlContent != null && !sqlContent.trim().isEmpty()) {
				// Write SQL content to the file
				try (FileWriter writer = new FileWriter(tempSysin)) {
					writer.write(sqlContent);
				}
				Utils.log(false, "HCI001I", "DEBUG: Created SYSIN file with SQL content (" + 
					sqlContent.length() + " chars): " + tempSysin.getAbsolutePath());
			} else {
				// Create empty file as fallback
				tempSysin.createNewFile();
				Utils.log(false, "HCI001I", "DEBUG: Created empty temporary SYSIN file (no SQL content found): " + 
					tempSysin.getAbsolutePath());
			}
			
			// Mark for deletion on exit
			tempSysin.deleteOnExit();
			return tempSysin.getAbsolutePath();
			
		} catch (Exception e) {
			Utils.log(false, "HCI001I", "DEBUG: Failed to create temporary SYSIN file: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Extract SQL content from JCL instream data
	 * @return SQL content as string or null if extraction failed
	 */
	private static String extractSqlFromJcl() {
		try {
			// Get working directory where files might be located
			String workingDir = System.getProperty("user.dir", ".");
			File dir = new File(workingDir);
			
			Utils.log(false, "HCI001I", "DEBUG: Searching for SQL content in directory: " + workingDir);
			
			// Also check the temp_spool directory if systsin points there
			String systsinPath = System.getProperty("systsin");
			// The directory that holds SYSTSIN is searched before the working directory, so the
			// SQL found there takes precedence.
			if (systsinPath != null) {
				File systsinFile = new File(systsinPath);
				File tempSpoolDir = systsinFile.getParentFile(); // Go up one level from systsin file
				if (tempSpoolDir != null && tempSpoolDir.exists()) {
					Utils.log(false, "HCI001I", "DEBUG: Also searching temp_spool directory: " + tempSpoolDir.getAbsolutePath());
					String sqlContent = searchDirectoryForSql(tempSpoolDir);
					if (sqlContent != null) {
						return sqlContent;
					}
				}
			}
			
			// Search the working directory
			String sqlContent = searchDirectoryForSql(dir);
			if (sqlContent != null) {
				return sqlContent;
			}
			
			Utils.log(false, "HCI001I", "DEBUG: No SQL content found in any files");
			return null;
			
		} catch (Exception e) {
			Utils.log(false, "HCI001I", "DEBUG: Error extracting SQL from JCL: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Search a directory for files containing SQL content
	 * @param dir Directory to search
	 * @return SQL content as string or null if not found
	 */
	private static String searchDirectoryForSql(File dir) {
		try {
			if (!dir.exists() || !dir.isDirectory()) {
				return null;
			}
			
			File[] allFiles = dir.listFiles();
			if (allFiles != null) {
				Utils.log(false, "HCI001I", "DEBUG: Found " + allFiles.length + " files in directory: " + dir.getAbsolutePath());
				
				// listFiles gives no guaranteed order, so when several files contain SQL the one
				// chosen can differ between runs.
				for (File file : allFiles) {
					Utils.log(false, "HCI001I", "DEBUG: File: " + file.getName() + " (size: " + file.length() + " bytes)");
					
					// Check if this file has SQL content
					if (file.isFile() && file.canRead()) {
						Utils.log(false, "HCI001I", "DEBUG: Checking file for SQL content: " + file.getName());
						
						String content = readFileContent(file);
						if (content != null && containsSqlStatements(content)) {
							Utils.log(false, "HCI001I", "DEBUG: Found SQL content in file: " + file.getName());
							return extractSqlStatementsFromContent(content);
						}
					}
				}
			}
			
			return null;
			
		} catch (Exception e) {
			Utils.log(false, "HCI001I", "DEBUG: Error searching directory for SQL: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Read content from a file
	 * @param file File to read
	 * @return File content as string or null if reading failed
	 */
	private static String readFileContent(File file) {
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			StringBuilder content = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				content.append(line).append("\n");
			}
			return content.toString();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Check if content contains SQL statements
	 * @param content Content to check
	 * @return true if SQL statements are found
	 */
	private static boolean containsSqlStatements(String content) {
		if (content == null) return false;
		
		String upperContent = content.toUpperCase();
		return upperContent.contains("CREATE TABLE") ||
			   upperContent.contains("CREATE DATABASE") ||
			   upperContent.contains("INSERT INTO") ||
			   upperContent.contains("SELECT ") ||
			   upperContent.contains("DROP TABLE") ||
			   upperContent.contains("DROP DATABASE") ||
			   upperContent.contains("UPDATE ") ||
			   upperContent.contains("DELETE FROM") ||
			   upperContent.contains("COMMIT") ||
			   upperContent.contains("ROLLBACK");
	}
	
	/**
	 * Extract SQL statements from file content
	 * @param content File content
	 * @return Extracted SQL statements
	 */
	private static String extractSqlStatementsFromContent(String content) {
		StringBuilder sqlContent = new StringBuilder();
		StringBuilder currentStatement = new StringBuilder();
		
		String[] lines = content.split("\n");
		
		for (String line : lines) {
			line = line.trim();
			
			// Skip comments and empty lines
			if (line.startsWith("//") || line.startsWith("/*") || line.startsWith("--") || line.isEmpty()) {
				continue;
			}
			
			// Add line to current statement (preserve newlines)
			if (currentStatement.length() > 0) {
				currentStatement.append("\n");
			}
			currentStatement.append(line);
			
			// Check if this line ends a SQL statement
			if (line.endsWith(";")) {
				sqlContent.append(currentStatement.toString()).append("\n");
				currentStatement.setLength(0);
			}
		}
		
		// Add any remaining statement
		if (currentStatement.length() > 0) {
			String remaining = currentStatement.toString();
			// A trailing statement without a semicolon gets one, for example "SELECT 1" becomes
			// "SELECT 1;".
			if (!remaining.endsWith(";")) {
				remaining += ";";
			}
			sqlContent.append(remaining).append("\n");
		}
		
		return sqlContent.toString().trim();
	}
	
	private static String findSysinForSqlProgram() {
		try {
			// First try to find SYSIN file based on systsin pattern
			// systsin format is "JOB84_SYSTSIN_STEP1" but SYSIN files are "JOB84_SYSIN_STEP1"
			String systsinPath = System.getProperty("systsin");
			Utils.log(false, "HCI001I", "DEBUG: findSysinForSqlProgram() - systsinPath: " + systsinPath);
			
			if (systsinPath != null) {
				// The SYSIN name is derived from the SYSTSIN name, for example JOB84_SYSTSIN_STEP1
				// becomes JOB84_SYSIN_STEP1; paths without _SYSTSIN_ stay unchanged and point at
				// SYSTSIN itself.
				String sysinPath = systsinPath.replace("_SYSTSIN_", "_SYSIN_");
				Utils.log(false, "HCI001I", "DEBUG: Trying SYSIN path: " + sysinPath);
				File sysinFile = new File(sysinPath);
				if (sysinFile.exists() && sysinFile.canRead()) {
					Utils.log(false, "HCI001I", "DEBUG: Found SYSIN file: " + sysinPath);
					return sysinPath;
				} else {
					Utils.log(false, "HCI001I", "DEBUG: SYSIN file not found or not readable: " + sysinPath);
					
					// Check the working directory for SYSIN files
					String workingDir = System.getProperty("user.dir" , ".");
					Utils.log(false, "HCI001I", "DEBUG: Checking working directory for SYSIN files: " + workingDir);
					File dir = new File(workingDir);
					if (dir.exists() && dir.isDirectory()) {
						File[] files = dir.listFiles((d, name) -> name.contains("SYSIN"));
						if (files != null && files.length > 0) {
							Utils.log(false, "HCI001I", "DEBUG: Found " + files.length + " SYSIN files in working directory");
							for (File f : files) {
								Utils.log(false, "HCI001I", "DEBUG: SYSIN file candidate: " + f.getAbsolutePath());
							}
							// Any name containing SYSIN matches, including SYSTSIN files, and the
							// first entry listed is used.
							return files[0].getAbsolutePath(); // Return the first SYSIN file found
						}
					}
					
					// If still no SYSIN file found, create a temporary one for SQL programs
					Utils.log(false, "HCI001I", "DEBUG: No SYSIN file found, attempting to create temporary SYSIN for SQL program");
					String tempSysinPath = createTempSysinForSqlProgram();
					if (tempSysinPath != null) {
						Utils.log(false, "HCI001I", "DEBUG: Created temporary SYSIN file: " + tempSysinPath);
						return tempSysinPath;
					}
				}
			}
			
			Utils.log(false, "HCI001I", "DEBUG: No SYSIN file found");
			return null;
		} catch (Exception e) {
			Utils.log(false, "HCI001I", "DEBUG: Exception in findSysinForSqlProgram: " + e.getMessage());
			return null;
		}
	}
	
	private static String findOrCreateSysinFile() {
		Utils.log(false, "HCI001I", "DEBUG: findOrCreateSysinFile() called");
		
		// Log the system properties related to SYSIN
		Utils.log(false, "HCI001I", "DEBUG: Current system properties related to SYSIN:");
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.contains("sysin") || key.contains("systsin")) {
				Utils.log(false, "HCI001I", "DEBUG:   " + key + "=" + System.getProperty(key));
			}
		}
		
		try {
			// First check if SYSIN is already set correctly
			// Look for any properties that start with "sysin" but are NOT .recfm or other metadata
			for (String key : System.getProperties().stringPropertyNames()) {
				// Any readable property that starts with "sysin" is accepted, apart from the
				// .recfm and .lrecl entries, so sysin itself is returned if it is already set.
				if (key.startsWith("sysin") && !key.endsWith(".recfm") && !key.endsWith(".lrecl")) {
					String value = System.getProperty(key);
					if (value != null && !value.isEmpty()) {
						File sysinFile = new File(value);
						if (sysinFile.exists() && sysinFile.canRead()) {
							return value;
						}
					}
				}
			}
			
			// Look for temp files related to current job
			String jobId = System.getProperty("EBP-JOBID");
			String stepName = System.getProperty("EBP-STEPNAME");
			String jobName = System.getProperty("EBP-JOBNAME");
			
			Utils.log(false, "HCI001I", "DEBUG: Job context - jobId: " + jobId + ", stepName: " + stepName + ", jobName: " + jobName);
			
			// The name search below needs both job id and job name; without either one, null is
			// returned.
			if (jobId != null && jobName != null) {
				String tempSpoolDir = System.getProperty("user.dir");
				if (tempSpoolDir == null) {
					tempSpoolDir = "/usr/share/apache-tomcat-10.1.41/webapps/ebp/temp_spool";
				}
				
				Utils.log(false, "HCI001I", "DEBUG: Searching for SYSIN files in directory: " + tempSpoolDir);
				
				// Look for SYSIN files based on different patterns
				String[] possibleNames = {
					"JOB" + jobId + "_SYSIN_INLINE",  // Inline data
					"JOB" + jobId + "_SYSIN",         // Other SYSIN content
					jobName + "_SYSIN",               // Alternative naming
					"SYSIN"                          // Generic name
				};
				
				// Also try to derive from SYSTSIN pattern if available
				String systsinPath = System.getProperty("systsin");
				if (systsinPath != null) {
					// Replace _SYSTSIN_ with _SYSIN_ to get the likely SYSIN filename
					String sysinPath = systsinPath.replace("_SYSTSIN_", "_SYSIN_");
					Utils.log(false, "HCI001I", "DEBUG: Trying SYSIN path based on SYSTSIN pattern: " + sysinPath);
					File sysinFile = new File(sysinPath);
					if (sysinFile.exists() && sysinFile.canRead()) {
						Utils.log(false, "HCI001I", "DEBUG: Found SYSIN file using SYSTSIN pattern: " + sysinPath);
						return sysinPath;
					}
				}
				
				// Patterns are tried from most to least specific; the generic "SYSIN" prefix also
				// matches SYSINxxx names.
				for (String baseName : possibleNames) {
					Utils.log(false, "HCI001I", "DEBUG: Looking for files starting with: " + baseName);
					// Look for files that start with the base name
					File dir = new File(tempSpoolDir);
					if (dir.exists() && dir.isDirectory()) {
						File[] files = dir.listFiles((d, name) -> name.startsWith(baseName));
						Utils.log(false, "HCI001I", "DEBUG: Found " + (files != null ? files.length : 0) + " files matching pattern");
						if (files != null && files.length > 0) {
							// Use the first matching file
							for (File file : files) {
								Utils.log(false, "HCI001I", "DEBUG: Found matching file: " + file.getName());
							}
							File sysinFile = files[0];
							if (sysinFile.exists() && sysinFile.canRead()) {
								Utils.log(false, "HCI001I", "DEBUG: Selected SYSIN file: " + sysinFile.getAbsolutePath());
								return sysinFile.getAbsolutePath();
							}
						}
					} else {
						Utils.log(false, "HCI001I", "DEBUG: Directory does not exist or is not a directory: " + tempSpoolDir);
					}
				}
			}
			
			Utils.log(false, "HCI001I", "Could not find SYSIN file for SQL program");
			return null;
		} catch (Exception e) {
			Utils.log(false, "HCI001I", "Error finding SYSIN file: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Handle process I/O by reading process output and forwarding to SYSPRINT
	 * @param process The external process
	 * @return the forwarding threads, which end with the process's output
	 */
	private static List<Thread> handleProcessIO(Process process) {
		List<Thread> forwarders = new ArrayList<>();
		// Check if SYSOUT/SYSERR were redirected to files
		String sysoutPath = System.getProperty("sysout");
		String syserrPath = System.getProperty("syserr");
		
		// If SYSOUT wasn't redirected to a file, forward process output to SYSPRINT
		if (sysoutPath == null || sysoutPath.isEmpty()) {
			Thread forwarder = new Thread(() -> {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					String line;
					while ((line = reader.readLine()) != null) {
						Utils.SYSPRINT.println(line);
					}
				} catch (IOException e) {
					// Process ended or error occurred
				}
			});
			forwarder.start();
			forwarders.add(forwarder);
		}
		
		// If SYSERR wasn't redirected to a file, forward error output to system err
		if (syserrPath == null || syserrPath.isEmpty()) {
			Thread forwarder = new Thread(() -> {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
					String line;
					while ((line = reader.readLine()) != null) {
						System.err.println(line);
					}
				} catch (IOException e) {
					// Process ended or error occurred
				}
			});
			forwarder.start();
			forwarders.add(forwarder);
		}
		return forwarders;
	}

	public static void main(String[] args) {
		int utilStepRC = 0;
		Utils.parseArgs(args);
		Utils.SYSPRINT = Utils.setupDD("SYSTSPRT",System.out);

		Utils.welcome(name);
		// JES2/JES3
		if (Utils.ParmDD != null) {
			Utils.SYSIN = Utils.setupDD(Utils.ParmDD, (InputStream) null);
			if (Utils.SYSIN != null) {
				Utils.readControlCards();
			}
		} else if (!Utils.UtilArgs.isEmpty()) {
			// Rebuild the PARM from the utility arguments
			String reconstitutedParm = "";
			for (String s : Utils.UtilArgs) {
				reconstitutedParm += s + " ";
			}
			Utils.ControlCards.add(reconstitutedParm);
		}
		// Read the TSO commands from SYSTSIN
		Utils.SYSPRINT = Utils.setupDD("SYSTSPRT",System.out);
		Utils.SYSIN = Utils.setupDD("SYSTSIN",System.in);
		Utils.readControlCards(true, false);
		// Normal TSO
		UtilsPreProcessor preProcessor = new UtilsPreProcessor();
		Utils.ControlCards = preProcessor.parseIKJEFT(Utils.ControlCards);
		// Now read AND parse Control Cards
		UtilsParser p = UtilsParser.ikjeft01(Utils.ControlCards);
		if (p == null) {
			Utils.log(false, "HCI205E","SEVERE SYNTAX ERROR ON COMMAND LINE");
			utilRC = 32;
		} else if (!p.errors.isEmpty()) {
			Utils.echoControlCards(p.errors);
			utilRC = 16;
		} else if (!p.tsoOperations.isEmpty()) {
			// Verbose is on unless the commands turned it off explicitly.
			if (p.verbose == null) p.verbose = true;
			if (p.verbose) {
				Utils.echoControlCards(null);
			}
			utilRC = 0;
			for (UtilsParser.TSOOperation anOperation:p.tsoOperations) {
				utilStepRC = 0;
				String operation = "";
				if (anOperation.isDSN) operation = "DSN"; else
				if (anOperation.isRun) operation = "RUN"; else
				if (anOperation.isIDC) operation = null; else
				if (anOperation.isShell) operation = "%"+anOperation.shellPgm; else
				if (anOperation.isEnd) operation = "END"; else
				if (anOperation.isBpxbatch) operation = "BPXBATCH"; else
				{
					// An operation with no recognised kind ends the loop with RC 32, unless a -2
					// is already recorded.
					if (utilRC != -2) utilRC = 32;
					break;
				}
				if (operation != null) Utils.log(false, "HCI260I", name, operation);
				
				if (anOperation.isDSN) utilStepRC = IKJEFT01.dsnCommand(anOperation, p);
				else if (anOperation.isRun) utilStepRC =  IKJEFT01.runProg(anOperation);
				else if (anOperation.isIDC) utilStepRC =  IKJEFT01.runAMS(anOperation.idcOperation);
				else if (anOperation.isBpxbatch) utilStepRC = IKJEFT01.bpxbatch(anOperation);
				else if (anOperation.isShell) utilStepRC = IKJEFT01.runScript(anOperation);
				else if (anOperation.isShell) utilStepRC = IKJEFT01.runScript(anOperation);
				else if (anOperation.isEnd) utilStepRC = 0;
				if (operation != null) Utils.log(false, "HCI261I", name, operation, utilStepRC);
				// utilRC keeps the highest step RC, except that once it is -2 (class not found) it
				// is never replaced.
				if (utilStepRC > utilRC && utilRC != -2) utilRC = utilStepRC;
				// Only stops on a nonzero RC when this code runs under a name other than IKJEFT01;
				// under IKJEFT01 every remaining command still runs.
				if ((utilRC > 0) && !name.equals("IKJEFT01")) break;
				if (anOperation.isEnd) break;
			}
		} else {
			Utils.log(false, "HCI205E","NO VALID COMMANDS FOUND");
			utilRC = 8;
		}
		// Clean up database connection
		try {
			// conn is null when no default connection was made; the resulting exception is
			// swallowed along with any close failure.
			conn.close();
		}
		catch (Exception e) {}

		Utils.goodBye (name, utilRC);
		System.exit(utilRC);
	}
	
	private static int bpxbatch(UtilsParser.TSOOperation anOperation) {
		ExtensionProgramDispatcher dispatcher = new ExtensionProgramDispatcher();
		int returnCode = 0;
		
		try {

			// The shell arguments are reversed in place before they run, so they execute in the
			// opposite of their stored order.
			Collections.reverse(anOperation.shellArgs);
			for (var line : anOperation.shellArgs) {
				line = line.replaceAll("\\r\\n?", "\n");
				List<String> splitCmd = Arrays.asList(line.split("\n")).stream().map(s -> s.trim()).collect(Collectors.toList());
				StringBuffer sb = new StringBuffer();
				for (String parsedLine : splitCmd) {
					
					// A trailing '+' continues the command on the next line
					if (parsedLine.endsWith("+")) {
						parsedLine = parsedLine.substring(0, parsedLine.length()-1).trim();
					}
					sb.append(" ");
					sb.append(parsedLine);
				}
				
				String command = sb.toString();
				Utils.log(true, "HCI001I", "Running command " + command);

				int result = dispatcher.executeSystemProcessCMD(Arrays.asList(new String[] {command}));
				if (result != 0) {
					Utils.log(true, "HCI001I", "Command was unsuccessful");
					// Any failing command sets RC 12, but the remaining commands still run.
					returnCode = 12;
				}
			}
		} catch (Exception e) {
			returnCode = 12;
			
		}

		
		return returnCode;
	}
	
	private static int dsnCommand(UtilsParser.TSOOperation dsn, UtilsParser p) {

		int RC = 0;
		String runPlan = null;
		for (UtilsParser.TSOOperation op : p.tsoOperations) {
			if (op.runPLAN != null) {
				// The first operation in the whole command list with a PLAN decides the plan, even
				// if it comes after this DSN command.
				runPlan = op.runPLAN;
				break; 
			}
		}
		// Apply defaults to options not given on the command line
		if (dsn.connattrDSN == null) dsn.connattrDSN = "DSN";
		dsnID = dsn.connattrDSN.toLowerCase();
		if (dsn.connnameDSN == null) dsn.connnameDSN = "SYSTEM";
		// SYSTEM maps to the "default" name, which is the only name whose connection is kept open
		// in conn; every other name only tests connectivity.
		if (dsn.connnameDSN.equals("SYSTEM")) dsn.connnameDSN = "default";
		else dsn.connnameDSN = dsn.connnameDSN.toLowerCase();
		if (Utils.loadUtilProperties("ikjeft")) {
			Utils.log(false, "HCI263E");
			RC = 16;
		}
		else {
			String url = null;
			if (runPlan != null) {
				runPlan = "_"+runPlan;
				// With a plan, "<DSN>_<PLAN>.url" is looked up first; if it is missing, runPlan is
				// cleared so that properties come from the plain "<DSN>" prefix.
				url = Utils.getUtilPropertyString(dsn.connattrDSN+runPlan+".url");
			}
			if (url == null) {
				runPlan = "";
				url = Utils.getUtilPropertyString(dsn.connattrDSN+".url");
			}
			if (url == null) {
				Utils.log(false,"HCI264E",dsn.connattrDSN+".url");
				RC = 8;
			}
			else try {
				// Load the driver
				Properties props = Utils.getUtilProperties(dsn.connattrDSN+runPlan);
				// User and password from the property file take precedence; ebp.user and
				// ebp.password only fill in values that are absent.
				if (props.getProperty("user")==null) {
					String value = System.getProperty("ebp.user");
					if (value != null) props.setProperty("user",value);
				}
				if (props.getProperty("password")==null) {
					String value = System.getProperty("ebp.password");
					if (value != null) props.setProperty("password",value);
				}
				String driverClassName = props.getProperty("driver");
				boolean driverClassLoadedOrNotRequired = true;
				if (driverClassName != null) {
					try {
						Class.forName(driverClassName).newInstance();
					} catch (Exception e) {
						Utils.log(false,"HCI275E",dsn.connattrDSN,driverClassName);
						RC = 8;
						driverClassLoadedOrNotRequired = false;
					}
				}
				if (driverClassLoadedOrNotRequired) {					
					Connection tryconn = DriverManager.getConnection(url, props);
					// Only keep a persistent connection for the default name
					if (!dsn.connnameDSN.equals("default")) {
						// Connection is only used to check connectivity.
						tryconn.close();
						tryconn = null;
					} else {
						// Close existing connection if it exists
						if (conn != null) {
							try {
								if (!conn.isClosed()) {
									conn.close();
								}
							} catch (SQLException e) {
								// Log but continue - we'll set the new connection anyway
								System.err.println("Warning: Failed to close previous connection: " + e.getMessage());
							}
						}
						// Each default connection adds another shutdown hook, but each hook closes
						// whatever conn holds at exit, so repeated DSN commands still end with one
						// close.
						conn = tryconn;
						// Add shutdown hook to ensure connection is closed when JVM exits
						Runtime.getRuntime().addShutdownHook(new Thread(() -> {
							try {
								if (conn != null && !conn.isClosed()) {
									conn.close();
								}
							} catch (Exception e) {
								// Ignore exceptions during shutdown
							}
						}, "DSN-Connection-Cleanup"));
					}
					String tmp = props.getProperty("driver");
					// These sql.<name>.* system properties are what addSystemPropertiesToCommand
					// forwards to child programs, so the child gets the connection settings from
					// them rather than from the live Connection object.
					if (tmp != null) System.setProperty("sql."+dsn.connnameDSN+".driver", tmp);
					tmp = props.getProperty("url");
					if (tmp != null) System.setProperty("sql."+dsn.connnameDSN+".url", tmp);
					tmp = props.getProperty("user");
					if (tmp != null) System.setProperty("sql."+dsn.connnameDSN+".user", tmp);
					tmp = props.getProperty("password");
					if (tmp != null) System.setProperty("sql."+dsn.connnameDSN+".password", tmp);
					
					// Map the DSN name to its connection alias
					System.setProperty("sql."+dsn.connattrDSN.toLowerCase()+".alias", dsn.connnameDSN);
					// Set autocommit property
					tmp = props.getProperty("autocommit");
					if (tmp != null) {
						System.setProperty("sql."+dsn.connnameDSN+".autocommit", tmp);
						if (tryconn != null && !tryconn.isClosed()) {
							// Only true, on, yes (any case) or exactly "1" turn autocommit on; any
							// other value turns it off.
							tryconn.setAutoCommit("true".equalsIgnoreCase(tmp) || "on".equalsIgnoreCase(tmp) || "yes".equalsIgnoreCase(tmp) || "1".equals(tmp));
						}
					}
					
					// Set isolation level property
					tmp = props.getProperty("isolation");
					if (tmp != null) {
						System.setProperty("sql."+dsn.connnameDSN+".isolation", tmp);
						if (tryconn != null && !tryconn.isClosed()) {
							// Both "read" and "committed" select READ COMMITTED; an unrecognised
							// value is still exported as a property but leaves the connection's
							// isolation unchanged.
							if ("read".equalsIgnoreCase(tmp)) {
								tryconn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
							} else if ("committed".equalsIgnoreCase(tmp)) {
								tryconn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
							} else if ("uncommitted".equalsIgnoreCase(tmp)) {
								tryconn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
							} else if ("repeat".equalsIgnoreCase(tmp)) {
								tryconn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
							} else if ("serial".equalsIgnoreCase(tmp)) {
								tryconn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
							}
						}
					}
					
					// Set implicit transaction property
					tmp = props.getProperty("implicit");
					if (tmp != null) {
						System.setProperty("sql."+dsn.connnameDSN+".implicit", tmp);
						setImplicitTransProp(tmp);
					}

					dsnSuccessful = true;
					Utils.log(false,"HCI274I",dsn.connattrDSN,url);
				}
			}
			catch (SQLException e) {
				Utils.log(false,"HCI265E",dsn.connattrDSN,url);
				Utils.log(false,"HCI265E",dsn.connattrDSN,e.getMessage());
				RC = 8;
			}			
		}
		return RC;
	}
	private static int implicitDsnCommand() {
		int RC = 0;
		if (Utils.loadUtilProperties("ikjeft")) {
			// Failure to find ikjeft... means there are no defaults
		}
		else {
			// Every property prefix is connected in turn; a connection failure is only logged, and
			// dsnSuccessful is set even if every prefix failed.
			for (String aPrefix : Utils.getUtilPropertyPrefixes()) {
				Properties props = Utils.getUtilProperties(aPrefix);
				aPrefix = aPrefix.toLowerCase();
				String url = props.getProperty("url");
				try {
					if (url == null) {
						Utils.log(false,"HCI264E",aPrefix+".url");
						RC = 8;
					}
					else {
						// Ensure we have defaults
						if (props.getProperty("user")==null) {
							String value = System.getProperty("ebp.user");
							if (value != null) props.setProperty("user",value);
						}
						if (props.getProperty("password")==null) {
							String value = System.getProperty("ebp.password");
							if (value != null) props.setProperty("password",value);
						}
						// Load the driver
						String driverClassName = props.getProperty("driver");
						boolean driverClassLoadedOrNotRequired = true;
						if (driverClassName != null) {
							try {
								Class.forName(driverClassName).newInstance();
							} catch (Exception e) {
								Utils.log(false,"HCI275I",aPrefix,driverClassName);
								driverClassLoadedOrNotRequired = false;
							}
						}
						if (driverClassLoadedOrNotRequired) {					
							Connection tryconn = DriverManager.getConnection(url, props);
							// Only keep a persistent connection for the default name
							if (!aPrefix.equals("default")) {
								// Connection is only used to check connectivity.
								tryconn.close();
							} else {
								// Close existing connection if it exists
								if (conn != null) {
									try {
										if (!conn.isClosed()) {
											conn.close();
										}
									} catch (SQLException e) {
										// Log but continue - we'll set the new connection anyway
										System.err.println("Warning: Failed to close previous connection: " + e.getMessage());
									}
								}
								conn = tryconn;
								// Add shutdown hook to ensure connection is closed when JVM exits
								Runtime.getRuntime().addShutdownHook(new Thread(() -> {
									try {
										if (conn != null && !conn.isClosed()) {
											conn.close();
										}
									} catch (Exception e) {
										// Ignore exceptions during shutdown
									}
								}, "Implicit-DSN-Connection-Cleanup"));
							}
							String tmp = props.getProperty("driver");
							if (tmp != null) System.setProperty("sql."+aPrefix+".driver", tmp);
							tmp = props.getProperty("url");
							if (tmp != null) System.setProperty("sql."+aPrefix+".url",tmp);
							tmp = props.getProperty("user");
							if (tmp != null) System.setProperty("sql."+aPrefix+".user",tmp);
							tmp = props.getProperty("password");
							if (tmp != null) System.setProperty("sql."+aPrefix+".password",tmp);
							
							// Set autocommit property
							tmp = props.getProperty("autocommit");
							if (tmp != null) {
								System.setProperty("sql."+aPrefix+".autocommit", tmp);
								if (tryconn != null && !tryconn.isClosed()) {
									tryconn.setAutoCommit("true".equalsIgnoreCase(tmp) || "on".equalsIgnoreCase(tmp) || "yes".equalsIgnoreCase(tmp) || "1".equals(tmp));
								}
							}
							
							// Set isolation level property
							tmp = props.getProperty("isolation");
							if (tmp != null) {
								System.setProperty("sql."+aPrefix+".isolation", tmp);
								if (tryconn != null && !tryconn.isClosed()) {
									if ("read".equalsIgnoreCase(tmp)) {
										tryconn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
									} else if ("committed".equalsIgnoreCase(tmp)) {
										tryconn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
									} else if ("uncommitted".equalsIgnoreCase(tmp)) {
										tryconn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
									} else if ("repeat".equalsIgnoreCase(tmp)) {
										tryconn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
									} else if ("serial".equalsIgnoreCase(tmp)) {
										tryconn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
									}
								}
							}
							
							// Set implicit transaction property
							tmp = props.getProperty("implicit");
							if (tmp != null) {
								System.setProperty("sql."+aPrefix+".implicit", tmp);
							}
							// We cannot be guaranteed of only one alias getting here ...
							Utils.log(false,"HCI274I",aPrefix,url);
						}
					}
				}
				catch (SQLException e) {
					Utils.log(false,"HCI273I",aPrefix,url);
					Utils.log(false,"HCI273I",aPrefix,e.getMessage());
				}
			}
			// Set once the property file has loaded, whatever the results per prefix, so runProg
			// does not repeat the implicit connect.
			dsnSuccessful = true;
		}
		return RC;
	}
	
	private static int runProg(UtilsParser.TSOOperation run) {
		int RC = 0;
		
		Utils.log(false, "HCI001I", "DEBUG: runProg() called for program: " + (run.runPROG != null ? run.runPROG : "null"));

		// Connects implicitly only when no earlier DSN step in this run has succeeded; the
		// implicit RC is overwritten below if RUN has no PROG.
		if (!dsnSuccessful) RC = implicitDsnCommand();
		if (run.runPROG == null) {
			RC = 16;
			Utils.log(false, "HCI266E");
		}
		else {
			Class<?> theProgram = null;

			// The class loader is built once from the first RUN's LIB and reused for all later RUN
			// commands, whatever LIB they name.
			if (classLoader == null) {
				classLoader = Utils.MakeClassLoader(run.runLIB);
			}
			String fullClassName = null;
			String[] alts = null;
			if (run.runLIB == null) {
				// For a PROG of AB_CD the candidates include the pgm package name, ab_cd, AB_CD,
				// the Utils camel-case forms and ABCD.
				alts = new String[] {
						"com.welbenex.pgm."+run.runPROG,
						run.runPROG.toLowerCase(), run.runPROG, 
						Utils.CamelCase(run.runPROG), 
						Utils.CamelBack(run.runPROG), 
						run.runPROG.replace("_","") };
				fullClassName = run.runPROG;
			}
			else {
				alts = new String[] {
						// As above, and then the class qualified by the library
						"com.welbenex.pgm."+run.runPROG,
						run.runPROG.toLowerCase(), run.runPROG, Utils.CamelCase(run.runPROG), 
						Utils.CamelBack(run.runPROG), run.runPROG.replace("_",""),
						run.runLIB +"."+run.runPROG, 
						run.runLIB.toLowerCase() +"."+run.runPROG.toLowerCase(),
						run.runLIB.toLowerCase() +"."+run.runPROG, 
						run.runLIB.toLowerCase() +"."+Utils.CamelCase(run.runPROG), 
						run.runLIB.toLowerCase() +"."+Utils.CamelBack(run.runPROG),
						run.runLIB.toLowerCase() +"."+run.runPROG.replace("_","") };
				fullClassName = run.runLIB +"."+run.runPROG;
			}
			// Candidates are tried in order and the first class that loads wins; each one is tried
			// with the library loader first and then with this class's own loader.
			for (String classPlusPackage : alts) {
				try {
					theProgram = classLoader.loadClass(classPlusPackage);
					break;
				} catch (ClassNotFoundException e) {
					theProgram = null;
					try {
						theProgram = IKJEFT01.class.getClassLoader().loadClass(classPlusPackage);
						break;
					} catch (ClassNotFoundException e2) {
						continue;
					}
				} catch (NoClassDefFoundError err) {
					theProgram = null;
					System.err.println("NoClassDefFoundError loading class" + err);
					err.printStackTrace(System.err);
					continue;
				} catch (Exception ex) {
					theProgram = null;
					System.err.println("Unknown exception loading class" + ex);
					ex.printStackTrace(System.err);
					continue;
				}
			}
			if (theProgram == null) {
				// No class found for any of the candidate names
				Utils.log(true, "HCI267E",fullClassName);
				// -2 is kept in utilRC so main never raises or lowers it afterwards and the job
				// ends with -2 even if later steps return higher codes.
				RC = -2;
				utilRC = -2;
				return(RC);
			}
			if (IKJEFT01.conn != null) {
				try {
					// getField finds only public fields, including inherited ones; a static field
					// is needed because the value is set with a null target.
					Field connField = theProgram.getField("conn");
					if (connField.getType().getName().equals("java.sql.Connection")) {
						try {						
							// Hand the current connection to the program
							connField.set(null, IKJEFT01.conn);
							// Log success and continue with sysin detection
							Utils.log(false, "HCI268I",fullClassName);
							Utils.log(false, "HCI001I", "DEBUG: Successfully set connection field, continuing to SYSIN detection");
						} catch (IllegalArgumentException e) {
							Utils.log(false, "HCI269I",fullClassName);
							RC = 4;
						} catch (IllegalAccessException e) {
							Utils.log(false, "HCI269I",fullClassName);
							RC = 4;
						}	
					} else {
						Utils.log(false, "HCI269I",fullClassName);
						RC = 4;
					}			
				} catch (NoSuchFieldException e) {
					Utils.log(false, "HCI269I",fullClassName);
					RC = 4;
				} catch (SecurityException e) {
					Utils.log(false, "HCI269I",fullClassName);
					RC = 4;
				}
				// A program without a usable public static Connection field "conn" does not fail
				// the step: RC 4 is reset to 0, but the shared connection is closed, so later
				// steps in this run see a closed conn.
				if (RC == 4) {
					RC = 0;
					try { 
						IKJEFT01.conn.close();
					}
					catch (SQLException e) {
					}					
				}				
			}
			Method theMain = null;
			try {
				// getDeclaredMethod does not find an inherited main; a missing main sets RC 8
				// here, but that RC is replaced by the child process result below.
				theMain = theProgram.getDeclaredMethod("main",new Class<?>[]{String[].class});
				Utils.log(false, "HCI001I", "DEBUG: Successfully found main method, RC=" + RC);
			} catch (NoSuchMethodException e) {
				Utils.log(false, "HCI270E",fullClassName,"main");
				RC = 8;
				Utils.log(false, "HCI001I", "DEBUG: NoSuchMethodException for main method, RC=" + RC);
			} catch (Exception e) {
				Utils.log(true, "HCI001E","IKJEFT01 Exception:"+e.getMessage());
				RC = 16;
				Utils.log(false, "HCI001I", "DEBUG: Exception finding main method, RC=" + RC);
			}

			// Split PARMS into program arguments
			String[] args = null;
			if (run.runPARMS != null) {
				// The regex splits on a comma or a single space, so "A, B" gives "A", "" and "B"
				// and a double space gives an empty argument.
				args = run.runPARMS.split(",| |, "); 
			}
			else {
				args = new String[0];
			}
			
			Utils.log(false, "HCI001I", "DEBUG: Args setup completed, RC=" + RC + ", about to call Utils.push()");
			Utils.log(false, "HCI001I", "DEBUG: About to enter try block for Utils.push()");
			try {
				Utils.log(false, "HCI001I", "DEBUG: About to call Utils.push()");
				// push and pop bracket the SYSIN and XA setup; an error from push is logged and
				// rethrown, which ends the run rather than the step.
				Utils.push();
				Utils.log(false, "HCI001I", "DEBUG: Utils.push() completed successfully");
			} catch (Throwable e) {
				Utils.log(false, "HCI001I", "DEBUG: Exception/Error in Utils.push(): " + e.getClass().getName() + ": " + e.getMessage());
				e.printStackTrace();
				throw e;
			}
			Utils.log(false, "HCI001I", "DEBUG: After Utils.push() try-catch, about to check for EXPLICIT_SYSOUT");

			if ( run.runPROG.equalsIgnoreCase("DSNTIAD") && System.getProperty(EXPLICIT_SYSOUT) != null) { 
				Utils.log(false, "HCI001I", "DEBUG: Setting up EXPLICIT_SYSOUT for DSNTIAD");
				DCB	dcb = DCBFactory.getInstance();
				dcb.setDatasetName(System.getProperty(EXPLICIT_SYSOUT));
				dcb.setDatasetNamePath(System.getProperty(EXPLICIT_SYSOUT));
				dcb.loadDCB(true);
				dcb.setOrientation(DCB.Orientation.LINESEQUENTIAL);
				dcb.setRecordFormat(DCB.RecordFormat.V);
				dcb.saveDCB();
				Utils.log(false, "HCI001I", "DEBUG: EXPLICIT_SYSOUT setup completed");
			} else {
				Utils.log(false, "HCI001I", "DEBUG: No EXPLICIT_SYSOUT setup needed");
			}
			
			// Locate the SYSIN file for SQL programs
			Utils.log(false, "HCI001I", "DEBUG: About to check if program is SQL program: " + run.runPROG);
			if (run.runPROG.equalsIgnoreCase("DSNTIAD") || run.runPROG.equalsIgnoreCase("DSNTEP2") || 
			    run.runPROG.equalsIgnoreCase("DSNTIAUL") || run.runPROG.equalsIgnoreCase("DSNUTILB")) {
				Utils.log(false, "HCI001I", "DEBUG: Detected SQL program: " + run.runPROG);
				Utils.log(false, "HCI001I", "DEBUG: Utils.SYSIN != null: " + (Utils.SYSIN != null));
				Utils.log(false, "HCI001I", "DEBUG: System.getProperty(\"sysin\"): " + System.getProperty("sysin"));
				
				// Try to find the SYSIN file we need
				Utils.log(false, "HCI001I", "DEBUG: Searching for SYSIN file for SQL program");
				String tempSysinPath = findOrCreateSysinFile();
				if (tempSysinPath != null) {
					// Setting "sysin" here is what makes addSystemPropertiesToCommand pass it to
					// the child and setupProcessIORedirection feed that file to its standard
					// input.
					System.setProperty("sysin", tempSysinPath);
					Utils.log(false, "HCI001I", "DEBUG: Successfully set SYSIN property for SQL program: " + tempSysinPath);
				} else {
					Utils.log(false, "HCI001I", "DEBUG: Could not find SYSIN file for SQL program - will fallback to SYSTSIN");
				}
			} else {
				Utils.log(false, "HCI001I", "DEBUG: Not a SQL program: " + run.runPROG);
			}
			
			Utils.log(false, "HCI001I", "DEBUG: About to call checkForXASetup for: " + run.runPROG);
			checkForXASetup(run.runPROG);
			Utils.log(false, "HCI001I", "DEBUG: checkForXASetup completed, about to call Utils.pop()");
			Utils.pop();
			
			// Run the resolved class in a separate process
			String resolvedClassName = theProgram.getName();
			// Runs the resolved class name, not the requested PROG name, so the child process
			// loads the exact class that was found by the candidate search above.
			RC = runProgInProcess(resolvedClassName, args);
			Utils.log(false, "HCI272I",fullClassName,""+RC);
		}
		return(RC);
	}
	
	private static void checkForXASetup(String pgmToRun) {
		List<String> prefixList = Arrays.asList(Utils.getUtilPropertyPrefixes());
		for (String prefix : prefixList) {
			if (prefix.equalsIgnoreCase(dsnID)) {
				Properties p = Utils.getUtilProperties(prefix);
				Set<String> keys = p.stringPropertyNames();
				boolean isXA = false;
				String xaProg = null;
				for (String key : keys) {
					if (key.toUpperCase().endsWith(".XA")) {
						if (p.getProperty(key).toUpperCase().equals("TRUE")) {
							// For a key "PGM.xa=true" the part before the first dot, PGM, is
							// compared with the program name without regard to case.
							xaProg = key.split("\\.",2)[0];
							if (pgmToRun.equalsIgnoreCase(xaProg)) {
								isXA = true;
								break;
							}
						}
					}
				}
				if (isXA) {
					String xaPropFile = Utils.getXAPropertiesFile();
					try {
						Class<?> klazz = Class.forName("com.welbenex.ecs.exec.XAEnvironment");
						Method method = klazz.getDeclaredMethod("initExternal", new Class<?>[] {String.class, String.class});
						method.invoke(null, new Object[] {xaPropFile, pgmToRun});
					} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
						System.err.println("com.welbenex.ecs.exec.XAEnvironment loading class" + e);
						e.printStackTrace(System.err);
					}
					// Only the first prefix matching dsnID is checked; XA setup happens at most
					// once per RUN.
					return;
				}
			}
		}
	}
	
	private static int runScript (UtilsParser.TSOOperation script) {
		int RC = 0;

		String sysExec = Utils.getDSNPath("SYSEXEC");
		if (sysExec == null) {
			sysExec = Utils.getDSNPath("SYSPROC");
			if (sysExec == null) {
				Utils.log(false, "HCI232E","SYSEXEC");
				RC = 8;
				return(RC);				
			}
		}
		// SYSEXEC could have one or more dataset names, separated by + sign;
		// the dataset name suffix selects the interpreter
		String[] scriptInterpreter = null;
		String scriptPath = null;
		// Directories are separated by '+'; the first directory holding a readable script wins,
		// and its name suffix selects the interpreter, with REXX as the default.
		for (String aDSN : sysExec.split("\\+")) {
			File dirFile = new File(aDSN);
			if (dirFile.isDirectory() && dirFile.canRead()) {
				scriptPath = aDSN+File.separator+script.shellPgm;
				File scriptFile = new File(scriptPath);
				if (scriptFile.isFile() && scriptFile.canRead())  {
					if (aDSN.endsWith("PY")) {scriptInterpreter = new String[] {"python"}; break;}
					if (aDSN.endsWith("SH")) {scriptInterpreter = new String[] {"sh"}; break;}
					if (aDSN.endsWith("BASH")) {scriptInterpreter = new String[] {"bash"}; break;}
					if (aDSN.endsWith("CMD")) {scriptInterpreter = new String[] {"cmd"}; break;}
					// Default to REXX
					scriptInterpreter = new String[] {"rexx"}; break;
				}
				else scriptFile = null;
			}
			else {
				Utils.log(false, "HCI277E",script.shellPgm,aDSN);
				RC = 8;
			}
		}
		// A "<interpreter>command" property replaces the interpreter with its space-separated
		// words, for example "python3 -u".
		String extendedScriptInterpreter = scriptInterpreter == null ? null : Utils.getPropertyString(scriptInterpreter[0]+"command");
		if (extendedScriptInterpreter != null && extendedScriptInterpreter.length() > 1) {
			scriptInterpreter = extendedScriptInterpreter.split(" +"); 
		}
		// A directory that could not be read sets RC 8 and is skipped; if the script is then found
		// elsewhere, that RC is replaced by the script's own result.
		if (scriptInterpreter == null || scriptPath == null) {
			Utils.log(false, "HCI277E",script.shellPgm,sysExec);
			RC = 8;
			return(RC);
		}
		else {
			int argc = 1+scriptInterpreter.length;
			if (script.shellArgs != null) {
				argc += script.shellArgs.size();
			}
			String[] command = new String[argc];
			int i = 0;
			while (i < scriptInterpreter.length) {
				command[i] = scriptInterpreter[i++];
			}
			command[i++] = scriptPath;
			if (script.shellArgs != null && script.shellArgs.size() > 0) {
				int j = 0;
				while (j < script.shellArgs.size()) {
					command[i++] = script.shellArgs.get(j++);
				}
			}
			Utils.SYSPRINT.flush();
			// DISP MOD appends the script output to SYSTSPRT, after the flushed output of this
			// program.
			Utils.addDisp("systsprt", "mod");
			RC = Utils.system(command, "SYSIN", "SYSTSPRT", "SYSERR", null, null);
			Utils.SYSPRINT.close();
			// SYSTSPRT is reopened after the script so later commands keep writing to the same DD.
			Utils.SYSPRINT = Utils.setupDD("SYSTSPRT",System.out);
			return(RC);
		}
	}
	
	private static int runAMS(UtilsParser.AMSOperation idcamscmd) {
		int RC = 0;
		RC = IDCAMS.doAMSOperation(idcamscmd);
		return RC;
	}
	
	public static String getImplicitTransProp() {
		return implicitTransProp;
	}

	private static void setImplicitTransProp(String implicitTransProp) {
		IKJEFT01.implicitTransProp = implicitTransProp;
	}

}
