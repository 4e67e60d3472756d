/*
 * Expands a JCS job deck and cuts it into separate jobs. parse runs the lines through include
 * expansion, PROC expansion, symbol replacement, POWER command spacing and SYSIN terminator
 * insertion, in that order, and each pass returns a new list. Included and PROC files are looked
 * up by name in the JCL library directories, and their lines are cut to 80 characters. The
 * prepared lines are split into jobs by POWER JOB/EOJ cards if any line starts with "* $$ JOB",
 * otherwise by // JOB and /& cards, with the startFound field tracking state across the loop. Each
 * job then gets assign statements for its class, a go-to-EOJ label and the caller's parameter
 * values.
 */
package com.welbenex.ebp;

import com.welbenex.jcl.JCLJobInterpreter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** 
 * When the EBP submit SERVICE is called with a JCS deck, we perform the following
 * actions.
 * 
 * Process and expand the following  
 * - Interpret the job control skeleton data(Include the Included files)
 *     +INC 	- Includes a file from JCS lib location
 *     // EXEC  - Once we find this one, we know that we have to include all the lines as part of //DD SYSIN DD *.
 *               These may have lines that start with // or /& etc
 *          
 * Split single job into multiple jobs based off // JOB  
 * 
 * Add missing SYSIN end indicators
 * 
 * The boolean is required to handle JCS jobs not having individual delimiters.
 *
 */
public class JCSPreProcessor  {
   /**
    * Set when a // JOB card opens a job and cleared at its /& card; as an instance field, its
    * value stays between parse calls on the same object.
    */
   private boolean startFound;
   private static final String POWER_JOB_PROPS = "* $$ JOB";
   private static final String POWER_JOB_END = "* $$ EOJ";
   private static final String COMMENT_START = "* ";
   private static final String INCLUDE_STM = "+INC";
   private static final String EXEC_PROC = "// EXEC PROC";
   private static final String SYSIN_INCLUDE_STM = "++INC";
   private static final Pattern INCLUDE_FILE_PATTERN = Pattern.compile("\\+INC\\s*([\\w.]+)");
   private static final Pattern EXEC_PROC_PATTERN = Pattern.compile("\\/\\/\\sEXEC\\sPROC=(\\w+)");
   private static final Pattern HAS_SYSIN_INCLIDE = Pattern.compile("\\/\\/\\s+EXEC\\s((?!\\/\\/).)+?\\+INC\\s((?!\\/\\/).)+?\\/\\*\\R", Pattern.DOTALL);
   private static final String EXEC_CARD = "// EXEC";
   private static final String END_OF_STREAM_DATA = "/*";
   private static final String SLASHSLASH = "//";
   private static final String LABEL_CARD = "/.";
   private static final String PUN_QUEUE = "* $$ PUN";
   private static final String LST_QUEUE = "* $$ LST";
   /**
    * Prefixes of POWER cards written with Å in place of $; replaceCurrencySymbolWithDollar
    * replaces every Å with $ on a line that starts with any of them.
    */
   public static final List<String> isoPOWERVSEStrings = new ArrayList<>();
	
   static {
	    isoPOWERVSEStrings.add("* ÅÅ JOB");
	    isoPOWERVSEStrings.add("* ÅÅJOB");
	    isoPOWERVSEStrings.add("* ÅÅ LST");
	    isoPOWERVSEStrings.add("* ÅÅLST");
	    isoPOWERVSEStrings.add("* ÅÅ PUN");
	    isoPOWERVSEStrings.add("* ÅÅPUN");
	    isoPOWERVSEStrings.add("* ÅÅ EOJ");
	    isoPOWERVSEStrings.add("* ÅÅEOJ");
	}
   	
   /**
    * Includes are expanded before PROCs, so a PROC reference inside an included file is expanded
    * too; $ replacement runs before the spacing and SYSIN passes, which only recognise the "* $$"
    * forms.
    */
   public List<SingleJCLJob> parse(List<String> jobLines, String encoding,EBP.ParmsDict values) throws IOException {
	   List<SingleJCLJob> jobs = new ArrayList<>();
	   jobLines = addIncludeJobs(jobLines);
	   jobLines = addProcs(jobLines);
	   jobLines = replaceCurrencySymbolWithDollar(jobLines);
	   jobLines = addSpaceToPowerVSECommands(jobLines);
	   jobLines = addMissingSysinEndOfDataSymbols(jobLines);
	   jobs = parseTextToJobs(jobLines, encoding);
	   // The same values object is set on every job.
	   jobs.forEach(j->j.setValues(values));
	   return jobs;
   }

   private List<SingleJCLJob> parseTextToJobs(List<String> jobLines, String encoding) {
	    List<SingleJCLJob> jobs = new ArrayList<>();
	    // One line starting with "* $$ JOB" anywhere switches the whole deck to POWER delimiter
	    // splitting.
	    boolean jobHasJeclLimiters = jobLines.stream().anyMatch(jobLine->jobLine.startsWith(POWER_JOB_PROPS));
	    if (jobHasJeclLimiters) {
	    	jobs = parseJobsWithJECLDelimiter(jobLines, encoding);
	    } else {
	    	jobs = parseJobsWithoutJECLDelimiter(jobLines, encoding);
	    }
	    
	    
		// Assign statements are added to every job before its EOJ label, and both passes run only
		// after all jobs are split.
		jobs.forEach(this::addAssignStatments);
		
		jobs.forEach(jclJob -> jclJob.addGoToEOJLabel());
		
	    return jobs;
	}
   
   private List<SingleJCLJob> parseJobsWithJECLDelimiter(List<String> jobLines, String encoding) {
	   //Check if we only have one job
	   boolean isSingleJob = jobLines.stream().filter(l -> l.startsWith(POWER_JOB_PROPS)).collect(Collectors.toList()).size() == 1;
	   if (isSingleJob) {
		  return Arrays.asList(new SingleJCLJob(handleJobLinesWithMultipleJobStatements(jobLines), encoding));
	   }
	   
	   List<SingleJCLJob> jobs = new ArrayList<>();
	   List<String> linesOfSingleJob = new ArrayList<>();
	   boolean delimiterFound = false;
	   // A JOB card closes the gathered lines as a job only while an earlier JOB card is still
	   // open; an EOJ line is kept and closes its job. E.g. JOB A, x, JOB B, y, EOJ gives [JOB A,
	   // x] and [JOB B, y, EOJ].
	   for (String line : jobLines) {
		   if (line.startsWith(POWER_JOB_PROPS)) {
			   if (delimiterFound) {
				   SingleJCLJob job = new SingleJCLJob(handleJobLinesWithMultipleJobStatements(linesOfSingleJob), encoding);
				   jobs.add(job);
				   linesOfSingleJob.clear(); 
			   }
			   delimiterFound = true;
		   } 
		   if (line.startsWith(POWER_JOB_END)) {
			   linesOfSingleJob.add(line);
			   SingleJCLJob job = new SingleJCLJob(handleJobLinesWithMultipleJobStatements(linesOfSingleJob), encoding);
			   jobs.add(job);
			   linesOfSingleJob.clear(); 
			   delimiterFound = false;
		   } else {
			   linesOfSingleJob.add(line);
		   }
		}
	   // Lines after the last EOJ, or a deck with no EOJ, form a final job.
	   if (!linesOfSingleJob.isEmpty()) {
		   jobs.add(new SingleJCLJob(handleJobLinesWithMultipleJobStatements(linesOfSingleJob), encoding));
	   }
	   	   return jobs;
	}
   
   /**
    * We handle the OS/390 use case for multiple JOB Control statements in a single job deck
    */
   private List<String> handleJobLinesWithMultipleJobStatements(List<String> jobLines) {
	   // Up to two // JOB or /& cards leave the lines unchanged; with more, every such card is
	   // turned into a comment by prefixing "* ", which merges the jobs into one.
	   boolean isSingleJob = jobLines.stream().filter(l -> l.startsWith("// JOB") || l.startsWith("/&")).collect(Collectors.toList()).size() <= 2;
	   if (isSingleJob) {
		   return jobLines;
	   } 
	   
	   LinkedList<String> sanitisedLines = new LinkedList<>();
	   for (String line: jobLines) {
		   if (line.startsWith("// JOB") || line.startsWith("/&")) {
			   sanitisedLines.add(COMMENT_START + line.trim());
		   } else {
			   sanitisedLines.add(line);
		   }
	   }
	   
	   // The commented-out final /& is restored so the merged job still ends with an end card.
	   if (sanitisedLines.getLast().startsWith(COMMENT_START + "/&")) {
		   sanitisedLines.set(sanitisedLines.size() -1 , "/&");
	   }
	   
	   // If the job ends with an EOJ line, the line before it must be a /&: a commented /& there
	   // is restored, otherwise a bare /& is inserted. E.g. [..., "* /&", "* $$ EOJ"] becomes
	   // [..., "/&", "* $$ EOJ"].
	   if (sanitisedLines.size() >= 2 && sanitisedLines.getLast().startsWith(POWER_JOB_END)) {
		   if (sanitisedLines.get(sanitisedLines.size() - 2).startsWith(COMMENT_START + "/&")) {
			   sanitisedLines.set(sanitisedLines.size() - 2, "/&");
		   } else {
				   sanitisedLines.add(sanitisedLines.size() - 1, "/&");
		   }
	   }
	   return sanitisedLines;
}


private List<SingleJCLJob> parseJobsWithoutJECLDelimiter(List<String> jobLines, String encoding) {
	List<SingleJCLJob> jobs = new ArrayList<>();
	   //Check if we only have one job
	   boolean isSingleJob = jobLines.stream().filter(l -> l.startsWith("// JOB") || l.startsWith("/&")).collect(Collectors.toList()).size() <= 2;
	   if (isSingleJob) {
		   return Arrays.asList(new SingleJCLJob(jobLines, encoding));
	   }
	   
	   List<String> linesOfSingleJob = new ArrayList<>();
	   // Each /& closes the gathered lines as a job and each // JOB opens one. A /& with no open
	   // job, or a second // JOB before /&, throws IllegalStateException.
	   for (String line: jobLines) {
		   linesOfSingleJob.add(line);
		   if (line.startsWith("/&")) {	//Encountered an end of job statement (/&)
			   if (!startFound) {
				   throw new IllegalStateException("Job Start not found, but encountered end of job statement");
			   }
			   SingleJCLJob job = new SingleJCLJob(linesOfSingleJob, encoding);
			   jobs.add(job);
			   linesOfSingleJob.clear();
			   startFound = false;
		   }  
		   if (line.startsWith("// JOB")) {
			   if (startFound) {
				   throw new IllegalStateException("Job Start already found but encoutered another job statement - " + line);
			   }
			   startFound = true;
		   }
		   
	}
	   return jobs;
	   }
   
   private List<String> addMissingSysinEndOfDataSymbols(List<String> jobLines) {
	   LinkedList<String> lines = new LinkedList<>();
	   
	   boolean execFound = false;
	   for (String jobLine : jobLines) {
		   // we found a EXEC card
		   if (jobLine.startsWith(EXEC_CARD) && !execFound) {
			   execFound = true;
		   } else if (jobLine.startsWith(END_OF_STREAM_DATA)) { 
			   //Properly terminated.Nothing to do
			   execFound = false;
		   } else if (isEndOfDataStream(jobLine, SLASHSLASH, "/&", LABEL_CARD, PUN_QUEUE, LST_QUEUE) && !lines.isEmpty() && lines.getLast().startsWith(EXEC_CARD)) {
			   //Nothing to add.Expected for executed procs that does not have a SYSIN card
			   execFound = jobLine.startsWith(EXEC_CARD);
		   } else if (isEndOfDataStream(jobLine, SLASHSLASH, "/&", LABEL_CARD, PUN_QUEUE, LST_QUEUE) && execFound && !lines.getLast().startsWith(EXEC_CARD)) {
			   //Add ommitted /* at end. Expected for  executed procs that provide a SYSIN card
			   // It can also be the case that a comments come after the EXEC, then we don't add the /* at the end either
			   if (!hasOnlyCommentsAfterExec(lines)) {
				   lines.add(END_OF_STREAM_DATA);
			   }
			   // A closing card that is itself an EXEC starts a new data block, so tracking stays
			   // on for the next step.
			   execFound = jobLine.startsWith(EXEC_CARD);
		   }  
		   lines.add(jobLine);
	   }
	   return new ArrayList<>(lines);
   }


   private List<String> replaceCurrencySymbolWithDollar(List<String> lines) {
	   List<String> sanitized = new ArrayList<>();
	   for (String line : lines) {
		   // Å is replaced everywhere on lines with ÅRC or GOTO ÅEOJ and on lines starting with a
		   // listed POWER prefix; other lines keep their Å.
		   if (line.contains("ÅRC") || line.contains("GOTO ÅEOJ")) {
			   line = line.replace("Å", "$");
		   }
		   for (String isoPower : isoPOWERVSEStrings) {
			   if (line.startsWith(isoPower)) {
				   line = line.replace("Å","$");
				   break;
			   }
		   }
		   
		   sanitized.add(line);
	   }   
	   return sanitized;
   }

   /**
    * Scans back from the newest line and returns true when only "* " lines sit between it and the
    * nearest EXEC card, or the last line is the EXEC itself. Returns false at the first other line
    * or when no EXEC exists.
    */
   private boolean hasOnlyCommentsAfterExec(List<String> lines) {
	   //Go in reverse and check if you only have comments
	   List<String> linesUntilNow = new ArrayList<>(lines);
	   Collections.reverse(linesUntilNow);
	   for (String line : linesUntilNow) {
		   if (line.startsWith(EXEC_CARD)) {
			   return true;
		   } else if (!line.startsWith(COMMENT_START)) {
			   return false;
		   }
	   }
	   
	   return false;
}

   /**
    * True when the line starts with any of the given prefixes.
    */
   private boolean isEndOfDataStream(String line, String... endOfDataStreamTokens) {
	   for (String startString : endOfDataStreamTokens) {
		   if (line.startsWith(startString)) {
			   return true;
		   } 
	   }
	   
	   return false;
	   
   }

private List<String> sanitiseSysinIncludeFiles(List<String> jobLines) {
	   String joinedString = String.join(java.lang.System.lineSeparator(), jobLines);
	   Matcher m = HAS_SYSIN_INCLIDE.matcher(joinedString);
	   
	   while(m.find()) {
		   String foundString = m.group(0);
		   String replacedString = foundString.replace(INCLUDE_STM, SYSIN_INCLUDE_STM);
		   // String.replace swaps every identical copy of the block, not just this match.
		   joinedString = joinedString.replace(foundString, replacedString);
	   }
	   
	   return Arrays.asList(joinedString.split(java.lang.System.lineSeparator()));
}

private List<String> addIncludeJobs(List<String> jobLinesWithInclude) throws IOException {
	 List<String> sanitised = sanitiseSysinIncludeFiles(jobLinesWithInclude);
	 List<String> lines = new ArrayList<>();
	 for (String jobLine: sanitised) {
		 // A +INC line whose name doesn't fit the pattern adds no output.
		 if (jobLine.startsWith(INCLUDE_STM)) {
			 Matcher incMatcher = INCLUDE_FILE_PATTERN.matcher(jobLine);
			 if (incMatcher.find()) {
				 String includeJCLFileName = incMatcher.group(1);
				 // Looked up as NAME.jcl or bare NAME; getFile throws IllegalArgumentException if
				 // nothing matches.
				 List<String> expandedLines = getFile(includeJCLFileName, ".jcl");
				 lines.addAll(expandedLines);
			 }
		 } else {
			 if (jobLine.startsWith(SYSIN_INCLUDE_STM)) {
				 jobLine = jobLine.substring(1, jobLine.length());
			 }
			 lines.add(jobLine);
		 }
	 }
	 
	 return lines;
}

private List<String> addProcs(List<String> jobLinesWithProcs) throws IOException {
	List<String> lines = new ArrayList<>();
	 for (String jobLine: jobLinesWithProcs) {
		 // Each "// EXEC PROC=NAME" line is replaced by the lines of NAME.PROC (or NAME), and the
		 // EXEC line itself is not kept.
		 if (jobLine.startsWith(EXEC_PROC)) {
			 Matcher procMatcher = EXEC_PROC_PATTERN.matcher(jobLine);
			 if (procMatcher.find()) {
				 String includeJCLFileName = procMatcher.group(1);
				 List<String> expandedLines = getFile(includeJCLFileName, ".PROC");	//The PROC may sit in the Include location
				 lines.addAll(expandedLines);
			 }
		 } else {
			 lines.add(jobLine);
		 }
	 }
	 
	 return lines;
}

   /**
    * Inserts the missing space after the "$$" of the POWER
    * EOJ, JOB and LST commands.
    */
   private List<String> addSpaceToPowerVSECommands(List<String> jobLines) {
	   List<String> sanitized = new ArrayList<>();
	   for (String line : jobLines) {
		   if (line.startsWith("* $$EOJ") || line.startsWith("* $$JOB") || line.startsWith("* $$LST")) {
			   StringBuffer buffer = new StringBuffer(line);
			   // Index 4 is right after "* $$", so "* $$EOJ" becomes "* $$ EOJ".
			   buffer.insert(4, " ");
			   line = buffer.toString();
		   }
		   
		   sanitized.add(line);
	   }
	   
	   return sanitized;
}

private List<String> getFile(String includeFileName, String extension) throws IOException {
	// Directories are tried in the order getJCLLib returns them, and the first with a match wins.
	// Names are compared ignoring case, and if several files match, the first entry from listFiles
	// is read.
	for (String jclJobDir : JCLJobInterpreter.getJCLLib()) {
		File dir = new File(jclJobDir);
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles((parent,name) -> name.equalsIgnoreCase(includeFileName + extension) || name.equalsIgnoreCase(includeFileName));
			if (files != null && files.length != 0) {
				try 
				{
					// Read with the default job charset rather than the request encoding, with
					// each line cut to 80 characters.
					return Files.readAllLines(files[0].toPath(), EBPConfig.getDefaultJobCharset())
							.stream()
							.map(this::limitLineTo80Chars)
							.collect(Collectors.toList());
				} 
				catch(IOException e) 
				{
					// Rethrown as a new IOException naming the include file.
					throw new IOException("Issue with reading the " + includeFileName + " file");
				}
			} 
		} 
	}
	   
	// Reached when no library directory exists or none holds a matching file.
	throw new IllegalArgumentException("Include  " + Objects.toString(includeFileName, "") + " file not found in JCL libs");
}
   
   private String limitLineTo80Chars(String line) {
	   if (line.length() > 80) {
		    line = line.substring(0, 80);
	   }
	   return line;
   }
   
   private void addAssignStatments(SingleJCLJob jclJob) {
   		String jobClass = jclJob.getJobClass();
   		// Jobs with no class get the assign statements configured for class "0".
   		if (jobClass == null) {
   			jobClass = "0";
   		}
   		List<String> assgnStatements = EBPConfig.getAssignStatementForClass(jobClass);
   		jclJob.addGlobalAssignStatements(assgnStatements);
	}
   
   
}
